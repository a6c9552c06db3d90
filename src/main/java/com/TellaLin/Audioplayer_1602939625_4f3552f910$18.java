/*
 * Fills the activity's track fields from the item alone, leaving artist, album, genre and comment
 * blank, then closes dialog 3 and shows dialog 2. These are the same steps $17 takes when it gets
 * a null track-info result.
 */
package com.TellaLin;

final class Audioplayer_1602939625_4f3552f910$18 implements Runnable {
    final Audioplayer_1602939625_4f3552f910 activity;
    final AudioItem item;

    Audioplayer_1602939625_4f3552f910$18(Audioplayer_1602939625_4f3552f910 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.applyTrackInfo();
        activity.trackInfoReady = true;
        activity.refreshViews();
        activity.showDialog(2);
    }
}
