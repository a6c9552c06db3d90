/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved, leaving the
 * activity's track fields unchanged.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939625_4f3552f910$19
    implements Runnable
{
    final Audioplayer_1602939625_4f3552f910 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1602939625_4f3552f910$19(Audioplayer_1602939625_4f3552f910 activity)
    {
        this.activity = activity;
    }
}
