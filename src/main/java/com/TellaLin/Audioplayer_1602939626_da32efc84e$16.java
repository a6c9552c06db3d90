/*
 * Callback from a ResultFetcher load for one AudioItem: a result is handed, together with that
 * item, to access$3300 on the player, while errors only record their message.
 */
package com.TellaLin;

final class Audioplayer_1602939626_da32efc84e$16 implements ResultFetcher.LoadCallback {
    final Audioplayer_1602939626_da32efc84e this$0;
    final AudioItem val$a;
    
    Audioplayer_1602939626_da32efc84e$16(final Audioplayer_1602939626_da32efc84e audioplayer_1602939626_da32efc84e, final AudioItem item) {
        this.this$0 = audioplayer_1602939626_da32efc84e;
        this.val$a = item;
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message in lastErrorMessage; any other code is dropped.
        if (code == -3 || code == -1) {
            this.this$0.lastErrorMessage = message;
        }
    }
    
    @Override
    public final void onResult(final FetchResult fetchResult) {
        Audioplayer_1602939626_da32efc84e.access$3300(this.this$0, this.val$a, fetchResult);
    }
}
