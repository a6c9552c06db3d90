/*
 * Tag-read callback: it removes dialog 3 and fills the outer track fields from the captured item
 * and the reader. It then marks the track info as loaded and shows dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939629_65e49489cd$17 implements TagReaderCallback{
	final Audioplayer_1602939629_65e49489cd outer;
	final AudioItem item;
	Audioplayer_1602939629_65e49489cd$17(Audioplayer_1602939629_65e49489cd paramAudioplayer_1602939629_65e49489cd, AudioItem paramAudioItem){
		outer = paramAudioplayer_1602939629_65e49489cd;
		item = paramAudioItem;
	}
	@Override
	public final void onTagsRead(TagReader paramTagReader){
		outer.removeDialog(3);
		Audioplayer_1602939629_65e49489cd.access$5300(outer);
		outer.trackTitle = item.title;
                // A null reader still overwrites artist, album and genre with empty strings, so
                // values from an earlier track are not kept.
                if(paramTagReader != null) {
		outer.trackArtist = paramTagReader.artist;
		outer.trackAlbum = paramTagReader.album;
		outer.trackGenre = paramTagReader.genre;
                } else {
                outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
                }
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1602939629_65e49489cd.access$5100(outer);
		outer.trackInfoLoaded = true;
                Audioplayer_1602939629_65e49489cd.access$5500(outer);
		outer.showDialog(2);
	}
}
