/*
 * Shows item info with the track-specific fields left blank: removes dialog 3, fills title and
 * description from the item, and shows dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939627_c5951dd546$18 implements Runnable {
    final Audioplayer_1602939627_c5951dd546 outer;
    final AudioItem item;

    Audioplayer_1602939627_c5951dd546$18(Audioplayer_1602939627_c5951dd546 outerVar, AudioItem itemVar) {
        outer = outerVar;
        item = itemVar;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audioplayer_1602939627_c5951dd546.access$5300(outer);

		// Unlike the track-info listener, access$5500 runs here before the info fields are filled
		// and before showingItemInfo is set.
		Audioplayer_1602939627_c5951dd546.access$5500(outer);

		outer.infoTitle = item.title;
		// Artist, album, genre and comment are blanked because only the item's own title and
		// description are available here.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;

        Audioplayer_1602939627_c5951dd546.access$5100(outer);

		outer.showingItemInfo = true;

		outer.showDialog(2);
	}
}
