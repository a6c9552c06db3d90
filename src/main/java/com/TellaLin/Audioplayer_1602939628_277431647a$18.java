/*
 * Shows dialog 2 for an item when only its title and description are known, with artist, album,
 * genre and comment blank.
 */
package com.TellaLin;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1602939628_277431647a outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1602939628_277431647a activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1602939628_277431647a.access$5300(this.outer);
        // Unlike the track-info listener, access$5500 runs here before the fields are filled and
        // trackInfoUpdated is set.
        Audioplayer_1602939628_277431647a.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoGenre = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1602939628_277431647a.access$5100(this.outer);
        this.outer.trackInfoUpdated = true;
        this.outer.showDialog(2);
    }

}
