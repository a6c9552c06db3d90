/*
 * Callback run when track info for one item arrives: it closes dialog 3, fills the outer player's
 * track fields from the item and from the received info, marks the info as loaded, and then opens
 * dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939626_b46d20f17b$17 implements TrackInfoListener {
    final Audioplayer_1602939626_b46d20f17b outer;
    final AudioItem item;
    Audioplayer_1602939626_b46d20f17b$17(Audioplayer_1602939626_b46d20f17b this$0, AudioItem item) {
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1602939626_b46d20f17b.access$5300(this.outer);
        this.outer.trackTitle =
            this.item.title;
        // A null trackInfo still finishes the flow, with artist, album and genre set to empty
        // strings.
        if (trackInfo != null) {
            this.outer.trackArtist =
                trackInfo.artist;
            this.outer.trackAlbum =
                trackInfo.album;
            this.outer.trackGenre =
                trackInfo.genre;
        }
        else {
            this.outer.trackArtist =
                "";
            this.outer.trackAlbum =
                "";
            this.outer.trackGenre =
                "";
        }
        // The comment is cleared and the description is taken from the item, whether or not
        // trackInfo was received.
        this.outer.trackComment =
            "";
        this.outer.trackDescription =
            this.item.description;
        Audioplayer_1602939626_b46d20f17b.access$5100(this.outer);
        this.outer.trackInfoLoaded =
            true;
        Audioplayer_1602939626_b46d20f17b.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
