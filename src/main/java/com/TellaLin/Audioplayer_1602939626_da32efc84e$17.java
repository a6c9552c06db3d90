/*
 * Fills the player's info fields from the AudioItem and the TrackInfo it receives, sets
 * showingTrackInfo, and opens dialog 2 after removing dialog 3.
 */
package com.TellaLin;

final class Audioplayer_1602939626_da32efc84e$17 implements TrackInfoListener {
    final Audioplayer_1602939626_da32efc84e this$0;
    final AudioItem val$a;
    
    Audioplayer_1602939626_da32efc84e$17(final Audioplayer_1602939626_da32efc84e audioplayer_1602939626_da32efc84e, final AudioItem item) {
        this.this$0 = audioplayer_1602939626_da32efc84e;
        this.val$a = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1602939626_da32efc84e.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // A null TrackInfo leaves artist, album and genre as empty strings rather than null; the
        // title and description always come from the item.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audioplayer_1602939626_da32efc84e.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1602939626_da32efc84e.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
