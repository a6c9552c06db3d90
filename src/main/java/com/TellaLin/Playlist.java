/*
 * Holds a playlist's metadata and mutable track list, with two builders. PlaylistLoader
 * round-trips it through a JSON object written as UTF-8 to a private app file, with keys
 * savedTime, id, title, description, image, author, link and tracks. PlaylistExpander assembles
 * one in memory from parallel arrays. Both keep volatile flags that other threads can poll while
 * work runs, and both can be stopped midway.
 */
package com.TellaLin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader keeps it in an app-private JSON file,
 * and PlaylistExpander builds it from the track lists.
 */
public class Playlist {

	public String id;
	public String title;
	public String description;
	public String image;
	public String author;
	public String link;
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Loads a playlist file (the no-argument form) or saves the playlist it is given.
	 */
	public static class PlaylistLoader {

		public enum CancelMode { NONE, CANCEL }

		/**
		 * Volatile so that a thread other than the loader's can ask for cancellation; load checks
		 * it after each 8 KB chunk.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/**
		 * Taken from the file's savedTime by load; save writes the current time to the file but
		 * leaves this field unchanged.
		 */
		public long savedTimeMillis;
		private Playlist playlist;
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String name) throws IOException {
			loading = true;
			try (FileInputStream in = context.openFileInput(name)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The read happens before the cancel check, so a chunk read just as cancellation
				// arrives is dropped rather than written.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				// A cancelled load returns without error and leaves playlist as it was, which is
				// null for a loader made with the no-argument constructor; the finally block still
				// clears loading.
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				savedTimeMillis = json.getLong("savedTime");
				// optString with a null fallback gives null for a missing key, which is how save's
				// null fields come back: Android's JSONObject.put drops a key whose value is null.
				playlist = new Playlist(json.optString("id", null), json.optString("title", null));
				playlist.description = json.optString("description", null);
				playlist.image = json.optString("image", null);
				playlist.author = json.optString("author", null);
				playlist.link = json.optString("link", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new AudioItem(track.optString("location", null), track.optString("title", null),
							track.optString("description", null), track.optString("trackType", null)));
				}
			} catch (JSONException e) {
				failed = true;
				// A missing savedTime or tracks key, or text that is not JSON, all end here as one
				// IOException naming the file.
				throw new IOException("Malformed playlist file " + name, e);
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				loading = false;
			}
		}

		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Needs the playlist passed to the one-argument constructor; without MODE_APPEND the file
		 * is replaced, not appended to.
		 */
		public void save(Context context, String name) throws IOException {
			saving = true;
			try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				json.put("savedTime", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("image", playlist.image);
				json.put("author", playlist.author);
				json.put("link", playlist.link);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType));
				}
				json.put("tracks", tracks);
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				failed = true;
				throw new IOException("Cannot write playlist file " + name, e);
			} finally {
				saving = false;
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}

		public boolean hasFailed() {
			return failed;
		}
	}

	/**
	 * Builds a playlist from parallel lists of track files, titles, descriptions and track types.
	 */
	public static class PlaylistExpander {

		public String description;
		public String image;
		public String author;
		public String link;
		private final Playlist playlist;
		private volatile boolean cancelled;
		private volatile boolean expanding;
		private volatile boolean building;

		public PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			expanding = true;
			// files sets the count, so titles, descriptions and trackTypes must be at least as
			// long; a cancel stops the loop between tracks and keeps the tracks already added.
			for (int i = 0; i < files.length && !cancelled; i++) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			expanding = false;
			return this;
		}

		/**
		 * Copies the public fields onto the same playlist instance on every call, so expanding
		 * again after build appends to a playlist already handed out.
		 */
		public Playlist build() {
			building = true;
			playlist.description = description;
			playlist.image = image;
			playlist.author = author;
			playlist.link = link;
			building = false;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isExpanding() {
			return expanding;
		}

		public boolean isBuilding() {
			return building;
		}
	}
}
