/*
 * Closes dialog 3 on the player and shows a toast with the unable_to_get_track_info message.
 */
package com.TellaLin;

import android.widget.Toast;

final class UnableToLoadRunnableWrapper
    implements Runnable
{

    final Audioplayer_1602939627_69c205a781 player;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    UnableToLoadRunnableWrapper(Audioplayer_1602939627_69c205a781 player)
    {
        this.player = player;
    }

}
