/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939626_e5dcc2fce9$19 implements 
		Runnable {

	final Audioplayer_1602939626_e5dcc2fce9 owner;

	Audioplayer_1602939626_e5dcc2fce9$19(
			Audioplayer_1602939626_e5dcc2fce9 p_owner) {
		owner= p_owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		int duration= Toast.LENGTH_LONG;
		// The owner serves as the toast's context.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				duration).show();
	}
}
