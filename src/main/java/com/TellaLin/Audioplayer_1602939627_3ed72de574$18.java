/*
 * Fallback that opens the info dialog for one item without fetched details: only title and path
 * are filled, and the other fields are empty strings.
 */
package com.TellaLin;

final class Audioplayer_1602939627_3ed72de574$18
        implements Runnable {
    final Audioplayer_1602939627_3ed72de574 activity;
    final AudioItem item;

    Audioplayer_1602939627_3ed72de574$18(Audioplayer_1602939627_3ed72de574 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1602939627_3ed72de574.access$5300(activity);
        // Here access$5500 runs before the fields are set and before trackInfoShown becomes true,
        // whereas the track-info listener calls it after both.
        Audioplayer_1602939627_3ed72de574.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audioplayer_1602939627_3ed72de574.access$5100(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
