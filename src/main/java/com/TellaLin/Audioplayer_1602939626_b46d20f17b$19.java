/*
 * Failure path for a track-info request: it closes dialog 3 and shows an error toast.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939626_b46d20f17b$19 implements Runnable {
    final Audioplayer_1602939626_b46d20f17b outer;
    Audioplayer_1602939626_b46d20f17b$19(Audioplayer_1602939626_b46d20f17b this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
