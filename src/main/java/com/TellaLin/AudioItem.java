/*
 * Holds one track's location, title, description and track type in public fields set by the
 * constructor; the activity uses location both as the cache key and for fetching.
 */
package com.TellaLin;

/**
 * One track of a playlist: where it is (URL or file), its title, description and track type.
 */
public class AudioItem {

	public String location;
	public String title;
	public String description;
	public String trackType;

	public AudioItem(String location, String title, String description, String trackType) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
