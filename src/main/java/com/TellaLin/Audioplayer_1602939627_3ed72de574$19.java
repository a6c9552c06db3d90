/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string,
 * leaving the info fields unchanged.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939627_3ed72de574$19
        implements Runnable {
    final Audioplayer_1602939627_3ed72de574 activity;

    Audioplayer_1602939627_3ed72de574$19(Audioplayer_1602939627_3ed72de574 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
