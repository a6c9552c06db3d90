/*
 * Listener for a proxy-info request about one audio item: a successful result is passed with the
 * item to the outer player through access$3300, and an error at most records a message.
 */
package com.TellaLin;

final class Audioplayer_1602939626_b46d20f17b$16 implements ProxyInfoFetcher.Listener {
    final Audioplayer_1602939626_b46d20f17b outer;
    final AudioItem item;
    Audioplayer_1602939626_b46d20f17b$16(Audioplayer_1602939626_b46d20f17b this$0, AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onLoaded(ProxyInfo proxyInfo) {
        Audioplayer_1602939626_b46d20f17b.access$3300(this.outer, this.item, proxyInfo);
    }

    @Override
    public final void onError(String message, int httpErrorCode) {
        // Only codes -3 and -1 store the message in the outer errorMessage; any other error code
        // is ignored.
        if (httpErrorCode == -3 || httpErrorCode == -1) {
            this.outer.errorMessage =
                message;
        }
    }
}
