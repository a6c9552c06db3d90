/*
 * Drives AudioplayerPlaylistManager as a started service under Robolectric and checks the
 * broadcasts it sends back for load, save, expand and cancel requests. Each test puts a playlist
 * into the manager's class-wide loaded slot or clears it. It then hands one or more intents to a
 * fresh service instance through run, which drains the worker loopers and then the main looper.
 * Finally run turns the collected broadcasts into short "ACTION STATUS" strings. The receiver is
 * registered before each test and removed after it, and the status the service stores is read back
 * with readStatus.
 */
package com.TellaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {

    private static final String PREFIX = AudioplayerPlaylistManager.getPackagePrefix();
    /**
     * Extra key under which a broadcast carries its status. Broadcasts without it are reported by
     * run as the bare action name.
     */
    private static final String STATUS = "com.TellaLin.PlaylistManager.extra.STATUS";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order and emptied by run after each batch, so every run
     * returns only the broadcasts of its own intents.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five actions reach the receiver; a broadcast with any other action would be
        // dropped silently and the assertions would see a shorter list.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Broadcasts that carry the default category match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Clears the playlist held by the manager class, so one test's playlist never carries over
        // into the next.
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Hands the intents to one service instance as Android does, and waits for its worker. */
    private List<String> run(Intent... intents) {
        // The service is created once and then given every intent as a further start, with start
        // ids 1, 2 and so on, just as Android delivers repeated starts to a running service; a
        // cancel can thus reach work queued behind it.
        ServiceController<AudioplayerPlaylistManager> controller = Robolectric.buildService(AudioplayerPlaylistManager.class).create();
        int startId = 0;
        for (Intent intent : intents) {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Worker loopers are idled first so the service finishes its work. The main looper goes
        // last, because LocalBroadcastManager delivers its broadcasts from a handler there.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                Shadows.shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
        List<String> seen = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(STATUS);
            // Cuts the prefix and "broadcast." off the action and appends any status. For example,
            // a PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
            // NOT_FOUND", while a saved broadcast without a status becomes "PLAYLIST_SAVED".
            seen.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
        }
        broadcasts.clear();
        return seen;
    }

    private Intent intent(String action, String filename) {
        // Names the action as PREFIX + "action." + the given name and addresses the service class
        // explicitly. The filename may be null, as for CANCEL, or empty, to reach the error paths.
        return new Intent(PREFIX + "action." + action, null, app, AudioplayerPlaylistManager.class)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expandIntent(String filename) {
        // Points the service at the four track string-array resources and asks it to save after
        // expanding. That is why a successful expand is followed by PLAYLIST_SAVED.
        return intent("EXPAND", filename)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static Playlist baseline() {
        Playlist playlist = new Playlist("list-1", "My list");
        playlist.author = "Tella";
        return playlist;
    }

    @Test
    public void expandBuildsTheTracksSavesThemAndLoadGivesThemBack() {
        AudioplayerPlaylistManager.setLoadedPlaylist(baseline());
        // Expand must report before save, because the list comparison checks order.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent("list.json")));
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));

        // With the loaded slot emptied, everything checked below must have come from the saved
        // file.
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), run(AudioplayerPlaylistManager.createLoadIntent(app, "list.json")));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
        Playlist loaded = AudioplayerPlaylistManager.getLoadedPlaylist();
        assertEquals("list-1", loaded.id);
        assertEquals("Tella", loaded.author);
        assertEquals(3, loaded.tracks.size());
        AudioItem second = loaded.tracks.get(1);
        assertEquals("River", second.title);
        assertEquals("https://example.com/audio/river.mp3", second.location);
        assertEquals("Sounds of a river", second.description);
        assertEquals("audio/mpeg", second.trackType);
        // A successful load also publishes the playlist id to AudioService.
        assertEquals("list-1", AudioService.playlistId);
    }

    @Test
    public void loadReportsMissingMalformedStaleAndUnnamedFiles() throws Exception {
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(AudioplayerPlaylistManager.createLoadIntent(app, "none.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, AudioplayerPlaylistManager.readStatus(app));

        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(AudioplayerPlaylistManager.createLoadIntent(app, "bad.json")));

        new Playlist.PlaylistLoader(baseline()).save(app, "old.json");
        // The file is at least 20 ms old when loaded, but the limit below is 10 ms, so the service
        // reports it as STALE and leaves nothing loaded.
        Thread.sleep(20);
        Intent load = AudioplayerPlaylistManager.createLoadIntent(app, "old.json")
                .putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load));
        assertTrue(AudioplayerPlaylistManager.getLoadedPlaylist() == null);

        // An empty filename yields the generic ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR ERROR_LOADING"), run(AudioplayerPlaylistManager.createLoadIntent(app, "")));
    }

    @Test
    public void saveAndExpandWithoutAPlaylistAreErrors() {
        assertEquals(List.of("ERROR ERROR_SAVING"), run(intent("SAVE", "list.json")));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expandIntent("list.json")));
        AudioplayerPlaylistManager.setLoadedPlaylist(baseline());
        assertEquals(List.of("ERROR ERROR_SAVING"), run(intent("SAVE", "")));
    }

    @Test
    public void cancelStopsTheLoadOrExpandQueuedBehindIt() throws Exception {
        new Playlist.PlaylistLoader(baseline()).save(app, "list.json");
        // The cancel is started before the load on the same instance. Only the cancellation is
        // reported, and the playlist saved above is never loaded.
        assertEquals(List.of("ERROR CANCELLED_LOADING"),
                run(intent("CANCEL", null), AudioplayerPlaylistManager.createLoadIntent(app, "list.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(app));
        assertTrue(AudioplayerPlaylistManager.getLoadedPlaylist() == null);

        AudioplayerPlaylistManager.setLoadedPlaylist(baseline());
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), run(intent("CANCEL", null), expandIntent("list.json")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.readStatus(app));
    }
}
