/*
 * Takes the track info for one item and rebuilds the owner's track fields and UI from it, using
 * empty strings for title, artist and album when the info is null, before trying playback and
 * showing dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939626_e5dcc2fce9$17 implements 
		TrackInfoListener {

	final Audioplayer_1602939626_e5dcc2fce9 owner;
	final AudioItem item;

	Audioplayer_1602939626_e5dcc2fce9$17(
			Audioplayer_1602939626_e5dcc2fce9 owner,
			AudioItem item) {
		this.owner= owner;
		this.item= item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.initializeForNewTrack();
		owner.trackFile= item.file;
		// these may not be available				
		if (trackInfo != null) {
			owner.trackTitle= trackInfo.title;
			owner.trackArtist= trackInfo.artist;
			owner.trackAlbum= trackInfo.album;
		} else {
			owner.trackTitle= "";
			owner.trackArtist= "";
			owner.trackAlbum= "";
		}
		// no album cover picture available 
		owner.coverImage= "";
		// The description comes from the item rather than the track info, so it is set the same
		// way whether or not info arrived.
		owner.trackDescription= item.description;
		owner.setUpUI();
		owner.layoutChanged= true;
		owner.playTrackIfLoadedAndAutostart();
		// now show the changed text layout 
		owner.showDialog(2);
	}
}
