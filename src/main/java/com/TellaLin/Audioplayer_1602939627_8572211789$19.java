/*
 * Runnable that removes dialog 3 and reports that track information could not be obtained.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939627_8572211789$19
    implements Runnable
{

    final Audioplayer_1602939627_8572211789 owner;

    Audioplayer_1602939627_8572211789$19(Audioplayer_1602939627_8572211789 audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
