/*
 * Track info listener that closes dialog 3, fills the outer instance's info fields from the
 * captured item and the received info, marks track info as shown and opens dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939627_b8c6377557$17 implements TrackInfoListener {
    final Audioplayer_1602939627_b8c6377557 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1602939627_b8c6377557$17(Audioplayer_1602939627_b8c6377557 audioplayer_b8c6377557, AudioItem audioItem) {
        this.this$0 = audioplayer_b8c6377557;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1602939627_b8c6377557.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        // A null trackInfo blanks artist, album and genre instead of keeping the earlier values.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is cleared on both paths; the title and description always come from the
        // item.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        Audioplayer_1602939627_b8c6377557.access$5100(this.this$0);
        // Set before dialog 2 opens, after access$5100 and before access$5500 run.
        this.this$0.trackInfoShown = true;
        Audioplayer_1602939627_b8c6377557.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
