/*
 * Receives track details for one audio item, fills the activity's info fields from them and the
 * item, then shows dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939627_3ed72de574$17
        implements TrackInfoListener {
    final Audioplayer_1602939627_3ed72de574 activity;
    final AudioItem item;

    Audioplayer_1602939627_3ed72de574$17(Audioplayer_1602939627_3ed72de574 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1602939627_3ed72de574.access$5300(activity);
        activity.infoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and genre set to empty
        // strings; title and path always come from the item.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1602939627_3ed72de574.access$5100(activity);
        // trackInfoShown is set after access$5100 and before access$5500 and showDialog(2).
        activity.trackInfoShown = true;
        Audioplayer_1602939627_3ed72de574.access$5500(activity);
        activity.showDialog(2);
    }
}
