/*
 * Shows dialog 2 with only the AudioItem's title and description, blanking artist, album, genre
 * and comment, after removing dialog 3.
 */
package com.TellaLin;

final class Audioplayer_1602939626_da32efc84e$18 implements Runnable {
    final Audioplayer_1602939626_da32efc84e this$0;
    final AudioItem val$a;
    
    Audioplayer_1602939626_da32efc84e$18(final Audioplayer_1602939626_da32efc84e audioplayer_1602939626_da32efc84e, final AudioItem item) {
        this.this$0 = audioplayer_1602939626_da32efc84e;
        this.val$a = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1602939626_da32efc84e.access$5300(this.this$0);
        // Unlike the TrackInfo listener, access$5500 runs here before the info fields are filled
        // and before showingTrackInfo is set.
        Audioplayer_1602939626_da32efc84e.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audioplayer_1602939626_da32efc84e.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
