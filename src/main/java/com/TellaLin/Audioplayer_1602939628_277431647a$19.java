/*
 * Removes dialog 3 and tells the user with a toast that track info could not be got.
 */
package com.TellaLin;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audioplayer_1602939628_277431647a outer;

    UnableToGetTrackInfoRunnable(Audioplayer_1602939628_277431647a activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

}
