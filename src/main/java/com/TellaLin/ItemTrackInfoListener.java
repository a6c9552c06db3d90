/*
 * Fills the activity's now-playing fields from an AudioItem and the TrackInfo delivered for it,
 * then removes dialog 3 and shows dialog 2.
 */
package com.TellaLin;

final class ItemTrackInfoListener implements TrackInfoListener {
	
	final Audioplayer_1602939626_648fda0d3b activity;
	
	final AudioItem item;
	
	ItemTrackInfoListener(final Audioplayer_1602939626_648fda0d3b theActivity,
		final AudioItem theItem) {
		this.activity = theActivity;
		this.item = theItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.activity.removeDialog(3);
		Audioplayer_1602939626_648fda0d3b.access$5300(this.activity);
		this.activity.nowPlayingTitle = this.item.title;
		// When info is null, artist, album and year become empty strings, the same as ItemRunnable
		// sets when it has no track info.
		if (info != null) {
		this.activity.nowPlayingArtist = info.artist;
		this.activity.nowPlayingAlbum = info.album;
		this.activity.nowPlayingYear = info.year;
		}
		else {
			this.activity.nowPlayingArtist = "";
			this.activity.nowPlayingAlbum = "";
			this.activity.nowPlayingYear = "";
		}
		this.activity.nowPlayingComment = "";
		this.activity.nowPlayingDescription = this.item.description;
		Audioplayer_1602939626_648fda0d3b.access$5100(this.activity);
		this.activity.nowPlayingInfoSet = true;
		// Unlike ItemRunnable, access$5500 is called here only after the fields and
		// nowPlayingInfoSet are written, not before them.
		Audioplayer_1602939626_648fda0d3b.access$5500(this.activity);
		this.activity.showDialog(2);
	}

}
