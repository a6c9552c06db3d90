/*
 * Fills the activity's track fields from its AudioItem and the received TrackInfo, marks the track
 * info as ready and refreshes it, then replaces dialog 3 with dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939629_12fa6363c8$17 implements TrackInfoListener {
	private final Audioplayer_1602939629_12fa6363c8 outer;
	private final AudioItem audioItem;

	Audioplayer_1602939629_12fa6363c8$17(Audioplayer_1602939629_12fa6363c8 activity, AudioItem audioItem) {
		outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = audioItem.title;
        // When trackInfo is null, artist, album and genre become empty strings rather than null.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
		outer.trackComment = "";
		outer.trackUri = audioItem.uri;
		outer.updateTrackInfoUri();
		// Set before updateTrackInfo and showDialog(2) run.
		outer.trackInfoReady = true;
		outer.updateTrackInfo();
		outer.showDialog(2);
    }
}
