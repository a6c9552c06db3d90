/*
 * Description-load callback for one captured item: a loaded description goes to the outer class
 * through access$3300, and an error message is kept only for codes -3 and -1.
 */
package com.TellaLin;

final class Audioplayer_1602939629_65e49489cd$16 implements DescLoader.LoadCallback{
	final Audioplayer_1602939629_65e49489cd outer;
	final AudioItem item;
	Audioplayer_1602939629_65e49489cd$16(Audioplayer_1602939629_65e49489cd paramAudioplayer_1602939629_65e49489cd, AudioItem paramAudioItem){
		outer = paramAudioplayer_1602939629_65e49489cd;
		item = paramAudioItem;
	}
	@Override
	public final void onLoaded(LoadDesc paramLoadDesc){
		Audioplayer_1602939629_65e49489cd.access$3300(outer, item, paramLoadDesc);
	}
	@Override
	public final void onError(String paramString, int paramInt){
		// Other error codes are dropped, leaving loadErrorMessage as it was.
		if ((paramInt == -3) || (paramInt == -1))
			outer.loadErrorMessage = paramString;
	}
}
