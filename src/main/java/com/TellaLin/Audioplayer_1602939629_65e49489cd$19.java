/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939629_65e49489cd$19 implements Runnable{
	final Audioplayer_1602939629_65e49489cd outer;
	Audioplayer_1602939629_65e49489cd$19(Audioplayer_1602939629_65e49489cd paramAudioplayer_1602939629_65e49489cd)
	{
		outer = paramAudioplayer_1602939629_65e49489cd;
	}
	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
