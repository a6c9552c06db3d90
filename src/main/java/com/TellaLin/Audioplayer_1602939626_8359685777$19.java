/*
 * Runnable that removes dialog 3 from the outer object and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939626_8359685777$19
    implements Runnable
{
    final Audioplayer_1602939626_8359685777 outer;

    Audioplayer_1602939626_8359685777$19(final Audioplayer_1602939626_8359685777 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
