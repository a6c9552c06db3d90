package com.TellaLin;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) with the
 * unable_to_get_track_info string.
 */
final class Audioplayer_1602939627_b8c6377557$19 implements Runnable {
    final Audioplayer_1602939627_b8c6377557 this$0;

    Audioplayer_1602939627_b8c6377557$19(Audioplayer_1602939627_b8c6377557 audioplayer_b8c6377557) {
        this.this$0 = audioplayer_b8c6377557;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
