/*
 * Fills the activity's now-playing fields from a single AudioItem, without any TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.TellaLin;

final class ItemRunnable implements Runnable {
	
	final Audioplayer_1602939626_648fda0d3b activity;
	
	final AudioItem item;
	
	ItemRunnable(final Audioplayer_1602939626_648fda0d3b theActivity,
		final AudioItem theItem) {
		this.activity = theActivity;
		this.item = theItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1602939626_648fda0d3b.access$5300(this.activity);
		Audioplayer_1602939626_648fda0d3b.access$5500(this.activity);
		this.activity.nowPlayingTitle = this.item.title;
		// Artist, album, year and comment are set to empty strings so that none of these fields
		// keeps a value from the track shown before.
		this.activity.nowPlayingArtist = "";
		this.activity.nowPlayingAlbum = "";
		this.activity.nowPlayingYear = "";
		this.activity.nowPlayingComment = "";
		this.activity.nowPlayingDescription = this.item.description;
		Audioplayer_1602939626_648fda0d3b.access$5100(this.activity);
		this.activity.nowPlayingInfoSet = true;
		this.activity.showDialog(2);
	}

}
