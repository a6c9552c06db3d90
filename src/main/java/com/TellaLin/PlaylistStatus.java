/*
 * Names the stages of a playlist's load, expand and save, each with its in-progress, done,
 * cancelled or error outcome.
 */
package com.TellaLin;

/**
 * The state of the last playlist request, as AudioplayerPlaylistManager keeps it in preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	ERROR_LOADING,
	CANCELLED_LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
