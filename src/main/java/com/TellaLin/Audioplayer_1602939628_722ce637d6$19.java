/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939628_722ce637d6$19 implements Runnable {
    final Audioplayer_1602939628_722ce637d6 activity;

    Audioplayer_1602939628_722ce637d6$19(Audioplayer_1602939628_722ce637d6 audioplayer_1602939628_722ce637d6)
    {
        activity = audioplayer_1602939628_722ce637d6;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
