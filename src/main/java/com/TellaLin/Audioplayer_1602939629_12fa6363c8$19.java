/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939629_12fa6363c8$19 implements Runnable {
	private final Audioplayer_1602939629_12fa6363c8 outer;

	Audioplayer_1602939629_12fa6363c8$19(Audioplayer_1602939629_12fa6363c8 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
