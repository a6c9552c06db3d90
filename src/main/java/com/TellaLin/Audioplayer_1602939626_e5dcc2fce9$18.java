/*
 * Switches the owner to an item when no track info is available, clearing title, artist, album and
 * cover and taking only the file and description from the item.
 */
package com.TellaLin;

final class Audioplayer_1602939626_e5dcc2fce9$18 implements 
		Runnable {

	final Audioplayer_1602939626_e5dcc2fce9 owner;
	final AudioItem item;
	
	Audioplayer_1602939626_e5dcc2fce9$18(
			Audioplayer_1602939626_e5dcc2fce9 owner,
			AudioItem item) {
		this.owner= owner;
		this.item= item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.initializeForNewTrack();
		// Unlike the track-info listener, this tries playback before the track fields and UI are
		// set up.
		owner.playTrackIfLoadedAndAutostart();
		owner.trackFile= item.file;
		owner.trackTitle= "";
		owner.trackArtist= "";
		owner.trackAlbum= "";
		owner.coverImage= "";
		owner.trackDescription= item.description;
		owner.setUpUI();
		// no track info available, show the changed text layout
		owner.layoutChanged= true;
		owner.showDialog(2);	
	}
}
