/*
 * When track info arrives for an item, removes dialog 3, fills the outer object's info fields from
 * the item and the track info, and shows dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939627_c5951dd546$17 implements TrackInfoListener {
    final Audioplayer_1602939627_c5951dd546 outer;
    final AudioItem item;

    Audioplayer_1602939627_c5951dd546$17(Audioplayer_1602939627_c5951dd546 outerVar, AudioItem itemVar) {
        outer = outerVar;
        item = itemVar;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);

		Audioplayer_1602939627_c5951dd546.access$5300(outer);

		outer.infoTitle = item.title;

		// A null trackInfo blanks artist, album and genre, so dialog 2 still shows the item's
		// title and description.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		// The comment field is always cleared, with or without track info.
		outer.infoComment = "";
		outer.infoDescription = item.description;

        Audioplayer_1602939627_c5951dd546.access$5100(outer);

		// Set after the fields are filled and before access$5500 and showDialog(2) run.
		outer.showingItemInfo = true;

		Audioplayer_1602939627_c5951dd546.access$5500(outer);

		outer.showDialog(2);
	}
}
