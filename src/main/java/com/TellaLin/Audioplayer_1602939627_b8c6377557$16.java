/*
 * Load callback tied to one outer instance and one audio item: a result is passed to access$3300
 * with that item, and an error message is stored only for two codes.
 */
package com.TellaLin;

final class Audioplayer_1602939627_b8c6377557$16 implements ResultFetcher.LoadCallback {
    final Audioplayer_1602939627_b8c6377557 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1602939627_b8c6377557$16(Audioplayer_1602939627_b8c6377557 audioplayer_b8c6377557, AudioItem audioItem) {
        this.this$0 = audioplayer_b8c6377557;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(FetchResult fetchResult) {
        // The captured item goes with the result so the outer code knows which item it belongs to.
        Audioplayer_1602939627_b8c6377557.access$3300(this.this$0, this.val$audioItem, fetchResult);
    }

    @Override
    public final void onError(String str, int i) {
        // only the -3 and -1 codes keep their message
        if (i == -3 || i == -1) {
            this.this$0.errorMessage = str;
        }
    }
}
