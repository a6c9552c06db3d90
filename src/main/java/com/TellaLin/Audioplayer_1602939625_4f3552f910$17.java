/*
 * Receives track info for an item, fills the activity's track fields from it, then closes dialog 3
 * and shows dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939625_4f3552f910$17
    implements TrackInfoListener
{
    /**
     * A null result still ends in dialog 2, with artist, album and genre left blank. Title and
     * description always come from the item rather than the fetched info, and trackInfoReady is
     * set before refreshViews runs.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.trackTitle = item.title;
        if(trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.applyTrackInfo();
        activity.trackInfoReady = true;
        activity.refreshViews();
        activity.showDialog(2);
	}

	final AudioItem item;
    final Audioplayer_1602939625_4f3552f910 activity;

    Audioplayer_1602939625_4f3552f910$17(Audioplayer_1602939625_4f3552f910 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
