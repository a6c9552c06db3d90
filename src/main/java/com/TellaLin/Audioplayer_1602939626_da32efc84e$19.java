/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939626_da32efc84e$19 implements Runnable {
    final Audioplayer_1602939626_da32efc84e this$0;
    
    Audioplayer_1602939626_da32efc84e$19(final Audioplayer_1602939626_da32efc84e audioplayer_1602939626_da32efc84e) {
        this.this$0 = audioplayer_1602939626_da32efc84e;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
