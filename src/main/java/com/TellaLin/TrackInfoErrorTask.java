/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.TellaLin;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    private final Audioplayer_1602939626_9a0036cef9 activity;

    TrackInfoErrorTask(Audioplayer_1602939626_9a0036cef9 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
