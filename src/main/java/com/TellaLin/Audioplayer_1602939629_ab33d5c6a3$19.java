package com.TellaLin;

import android.widget.Toast;

/**
 * Runnable for the case where track info could not be obtained: it removes dialog 3 on the
 * activity and shows a Toast with the unable_to_get_track_info string.
 */
final class Audioplayer_1602939629_ab33d5c6a3$19 implements Runnable
{
    final Audioplayer_1602939629_ab33d5c6a3 this$0;

    Audioplayer_1602939629_ab33d5c6a3$19(Audioplayer_1602939629_ab33d5c6a3 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
