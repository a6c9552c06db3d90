/*
 * Fills the track fields with only the item's title and URI, blanks the other text fields, marks
 * the info as ready and shows dialog 2 in place of dialog 3.
 */
package com.TellaLin;

final class Audioplayer_1602939629_12fa6363c8$18 implements Runnable
{
    private final Audioplayer_1602939629_12fa6363c8 outer;
	private final AudioItem audioItem;

    Audioplayer_1602939629_12fa6363c8$18(Audioplayer_1602939629_12fa6363c8 activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
		outer.clearTrackInfo();
        // Runs right after clearTrackInfo and before the fields below are assigned, so it sees the
        // cleared values.
        outer.updateTrackInfo();
        outer.trackTitle = audioItem.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUri = audioItem.uri;
        outer.updateTrackInfoUri();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
