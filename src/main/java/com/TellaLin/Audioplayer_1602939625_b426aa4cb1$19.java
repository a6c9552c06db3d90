/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939625_b426aa4cb1$19
    implements Runnable
{

    final Audioplayer_1602939625_b426aa4cb1 host;

    Audioplayer_1602939625_b426aa4cb1$19(Audioplayer_1602939625_b426aa4cb1 audioplayer_1602939625_b426aa4cb1)
    {
        host = audioplayer_1602939625_b426aa4cb1;
    }

    public final void run()
    {
        host.removeDialog(3);
        Toast.makeText(host, R.string.unable_to_get_track_info, 1).show();
    }
}
