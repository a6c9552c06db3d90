/*
 * Only static state with a private constructor: the last playlist passed to either callback sets
 * the id and title, and volatile makes the latest writes visible across threads.
 */
package com.TellaLin;

/**
 * Keeps the id and title of the playlist that the playlist manager last loaded or expanded.
 */
public final class AudioService {

	static volatile String playlistId;
	static volatile String playlistTitle;

	private AudioService() {
	}

	public static void onPlaylistLoaded(Playlist playlist) {
		playlistId = playlist.id;
		playlistTitle = playlist.title;
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}
}
