/*
 * Runnable that fills the same info fields as the track info listener but with no track info:
 * title and description from the item, other fields blank, then opens dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939627_b8c6377557$18 implements Runnable {
    final Audioplayer_1602939627_b8c6377557 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1602939627_b8c6377557$18(Audioplayer_1602939627_b8c6377557 audioplayer_b8c6377557, AudioItem audioItem) {
        this.this$0 = audioplayer_b8c6377557;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1602939627_b8c6377557.access$5300(this.this$0);
        // Unlike the listener, access$5500 runs here before the info fields are set.
        Audioplayer_1602939627_b8c6377557.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        Audioplayer_1602939627_b8c6377557.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
