/*
 * A load callback bound to one AudioItem: a finished fetch goes to the activity's
 * loadPlaybackEngine with that item, and status codes -3 or -1 store their message as the
 * activity's lastError, while other codes are ignored.
 */
package com.TellaLin;

final class Audioplayer_1602939629_12fa6363c8$16 implements PlaybackListener.LoadCallback {
	private final Audioplayer_1602939629_12fa6363c8 outer;
	private final AudioItem audioItem;

	Audioplayer_1602939629_12fa6363c8$16(Audioplayer_1602939629_12fa6363c8 activity, AudioItem audioItem) {
		outer = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(FetchResult fetchResult) {
		outer.loadPlaybackEngine(audioItem, fetchResult);
	}

	@Override
	public final void onStatus(String message, int code) {
		if (code == -3 || code == -1) {
			outer.lastError = message;
		}
	}
}
