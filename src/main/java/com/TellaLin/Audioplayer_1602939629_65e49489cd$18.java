/*
 * Fallback for when no tags are read: it removes dialog 3, fills title and description from the
 * item, and sets the tag fields to empty strings before showing dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939629_65e49489cd$18 implements Runnable{
	final Audioplayer_1602939629_65e49489cd outer;
	final AudioItem item;
	Audioplayer_1602939629_65e49489cd$18(Audioplayer_1602939629_65e49489cd paramAudioplayer_1602939629_65e49489cd, AudioItem paramAudioItem){
		outer = paramAudioplayer_1602939629_65e49489cd;
		item = paramAudioItem;
	}
	@Override
	public final void run(){
		outer.removeDialog(3);
		Audioplayer_1602939629_65e49489cd.access$5300(outer);
                // Unlike the tag callback, access$5500 runs here before the track fields are
                // filled.
                Audioplayer_1602939629_65e49489cd.access$5500(outer);
		outer.trackTitle = item.title;
                outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1602939629_65e49489cd.access$5100(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
