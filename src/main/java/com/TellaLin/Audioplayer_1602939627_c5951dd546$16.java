/*
 * Relays a PlaybackListener load result for one captured AudioItem to the outer object, and keeps
 * some messages as that object's errorMessage.
 */
package com.TellaLin;

final class Audioplayer_1602939627_c5951dd546$16 implements PlaybackListener.LoadCallback {
    final Audioplayer_1602939627_c5951dd546 outer;
    final AudioItem item;

    Audioplayer_1602939627_c5951dd546$16(Audioplayer_1602939627_c5951dd546 outerVar, AudioItem itemVar) {
        outer = outerVar;
        item = itemVar;
    }

	@Override
	public final void onResult(FetchResult result) {
		// Passes the captured item together with the result to access$3300 on the outer object.
		Audioplayer_1602939627_c5951dd546.access$3300(outer, item, result);
	}

	@Override
	public final void onMessage(String message, int messageResId) {
		// Only messages with resource id -3 or -1 are stored; any other id is ignored.
		if (messageResId == -3 || messageResId == -1) {
			outer.errorMessage = message;
		}
	}
}
