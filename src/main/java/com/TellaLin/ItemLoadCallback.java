/*
 * Forwards a fetch result to the activity together with the item it belongs to, and stores status
 * messages on the activity.
 */
package com.TellaLin;

final class ItemLoadCallback implements ItemFetcher.LoadCallback {

	final Audioplayer_1602939626_648fda0d3b activity;

	final AudioItem item;

	ItemLoadCallback(final Audioplayer_1602939626_648fda0d3b theActivity,
			final AudioItem theItem) {
		this.activity = theActivity;
		this.item = theItem;
	}

	@Override
	public final void onResult(final FetchResult result) {
		Audioplayer_1602939626_648fda0d3b.access$3300(this.activity, this.item, result);
	}
	
	@Override
	public final void onStatus(final String msg
		, final int progressMax) {
		// Only a progressMax of -3 or -1 stores msg; any other value leaves statusMessage
		// unchanged.
		if (progressMax == -3
			|| progressMax == -1) {
			this.activity.statusMessage = msg;
		}
	}

}
