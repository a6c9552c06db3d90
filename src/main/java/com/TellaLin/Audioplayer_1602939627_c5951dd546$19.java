package com.TellaLin;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class Audioplayer_1602939627_c5951dd546$19 implements Runnable {
    final Audioplayer_1602939627_c5951dd546 outer;

    Audioplayer_1602939627_c5951dd546$19(Audioplayer_1602939627_c5951dd546 outerVar) {
        outer = outerVar;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);

		// The outer object serves as the Context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
