/*
 * Fills the activity's info fields from the item's title and description and from the track info,
 * then shows dialog 2 after removing dialog 3.
 */
package com.TellaLin;

final class TrackInfoListenerImpl implements TrackInfoListener {
    final Audioplayer_1602939628_277431647a outer;

    final AudioItem item;

    TrackInfoListenerImpl(Audioplayer_1602939628_277431647a activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1602939628_277431647a.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null track info leaves artist, album and genre as empty strings rather than null.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoGenre = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1602939628_277431647a.access$5100(this.outer);
        // Set after all fields are filled and before access$5500 and the dialog run.
        this.outer.trackInfoUpdated = true;
        Audioplayer_1602939628_277431647a.access$5500(this.outer);
        this.outer.showDialog(2);
    }

}
