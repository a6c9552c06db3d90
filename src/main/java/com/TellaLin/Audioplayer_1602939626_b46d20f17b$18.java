/*
 * Fallback that fills the outer player's track fields from the item alone, with artist, album,
 * genre and comment left empty, then marks the info as loaded and opens dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939626_b46d20f17b$18 implements Runnable {
    final Audioplayer_1602939626_b46d20f17b outer;
    final AudioItem item;
    Audioplayer_1602939626_b46d20f17b$18(Audioplayer_1602939626_b46d20f17b this$0, AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1602939626_b46d20f17b.access$5300(this.outer);
        // Unlike the trackInfo callback, access$5500 runs here before the track fields are set
        // rather than after trackInfoLoaded.
        Audioplayer_1602939626_b46d20f17b.access$5500(this.outer);
        this.outer.trackTitle =
            this.item.title;
        this.outer.trackArtist =
            "";
        this.outer.trackAlbum =
            "";
        this.outer.trackGenre =
            "";
        this.outer.trackComment =
            "";
        this.outer.trackDescription =
            this.item.description;
        Audioplayer_1602939626_b46d20f17b.access$5100(this.outer);
        this.outer.trackInfoLoaded =
            true;
        this.outer.showDialog(2);
    }
}
