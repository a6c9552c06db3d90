/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the
 * activity.
 */
package com.TellaLin;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	
	final Audioplayer_1602939626_648fda0d3b activity;
	
	ToastRunnable(final Audioplayer_1602939626_648fda0d3b theActivity) {
		this.activity = theActivity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
