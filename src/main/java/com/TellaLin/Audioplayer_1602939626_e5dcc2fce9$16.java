/*
 * Forwards the results of loading one track to the owner: loaded track data goes on with the item
 * it belongs to, and some errors record the failing track.
 */
package com.TellaLin;

final class Audioplayer_1602939626_e5dcc2fce9$16 implements 
		PlaybackListener.LoadCallback {

	final Audioplayer_1602939626_e5dcc2fce9 owner;
	final AudioItem item;
	
	Audioplayer_1602939626_e5dcc2fce9$16(
			Audioplayer_1602939626_e5dcc2fce9 owner,
			AudioItem item) {
		this.owner= owner;
		this.item= item;
	}

	@Override
	public void onTrackDataLoaded(TrackData trackData) {
		owner.audioTrackInfoReady(item, trackData);
	}

	@Override
	public void onError(String trackIdentifier,
			int errorCode) {
		// Only codes -3 and -1 store the identifier; any other code is ignored and leaves
		// failedTrackId as it was.
		if (errorCode == -3 ||
				errorCode == -1) {
			owner.failedTrackId= trackIdentifier;
		}
	}
}
