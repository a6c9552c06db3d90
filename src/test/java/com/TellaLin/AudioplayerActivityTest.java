/*
 * Runs the whole activity through AppHost. One test starts with no saved playlist, checks the
 * three built-in tracks, then restarts to see them loaded. The other tests first save a playlist
 * of loopback-server tracks: one with an ID3v2.4 tag, one of 4,000 zero bytes and one the server
 * has no context for. Clicks on the grid's cells then exercise the info dialog, its empty-tag form
 * and a 404 toast, and a cell's button exercises a download.
 */
package com.TellaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        // Clears the static loaded playlist so that one from an earlier test in the same process
        // does not stand in for loading.
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("Tella");
        tag.setAlbum("First");
        tag.setGenreDescription("Jazz");
        byte[] tagged = tag.toBytes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reuses the cache test's send to serve the tag bytes alone as audio/mpeg.
        server.createContext("/tagged.mp3", exchange -> AudioCacheServiceTest.send(exchange, "audio/mpeg", tagged));
        server.createContext("/plain.mp3", exchange -> AudioCacheServiceTest.send(exchange, "audio/mpeg", new byte[4000]));
        server.start();
    }

    @After
    public void stop() {
        host.destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the app on a saved playlist of the local server's tracks. */
    private AudioplayerActivity startOnLocalTracks() throws Exception {
        Playlist playlist = new Playlist("local", "Local tracks");
        playlist.tracks.add(new AudioItem(url("/tagged.mp3"), "Tagged", "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(url("/plain.mp3"), "Plain", "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(url("/missing.mp3"), "Missing", "", "audio/mpeg"));
        // The playlist is saved before the app starts so the activity finds playlist.json; the
        // cells call forces a layout so the grid's children exist to be clicked.
        new Playlist.PlaylistLoader(playlist).save(app, "playlist.json");
        AudioplayerActivity activity = host.startApp().get();
        AppHost.cells(activity);
        return activity;
    }

    private static RecyclerView grid(AudioplayerActivity activity) {
        return activity.findViewById(R.id.track_grid);
    }

    @Test
    public void firstStartExpandsTheTracksAndTheNextLoadsThem() {
        ActivityController<AudioplayerActivity> first = host.startApp();
        // The first start found no saved file, so it built and saved the playlist, leaving the
        // status SAVED.
        assertEquals("Morning [Download]\nRiver [Download]\nNight [Download]\n", AppHost.cells(first.get()));
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));
        assertEquals("Tracks", first.get().getTitle());
        host.destroy();

        // The static loaded playlist is cleared again so the second start reads the saved file and
        // reports FRESH.
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        AudioplayerActivity second = host.startApp().get();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
        assertEquals("Morning [Download]\nRiver [Download]\nNight [Download]\n", AppHost.cells(second));
    }

    @Test
    public void trackInfoShowsTheTagsOrTitleAndLocationOrAToast() throws Exception {
        AudioplayerActivity activity = startOnLocalTracks();

        grid(activity).getChildAt(0).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A click first shows a progress dialog while the tag is fetched.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.settleUntil(() -> activity.trackInfoReady);
        assertEquals("Tella", activity.trackArtist);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // No dialog with id 3 is registered with the activity; the info appears in a separate
        // AlertDialog.
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(info.isShowing());
        String shown = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.contains("Title: Tagged\nArtist: Tella\nAlbum: First\nGenre: Jazz\nComment: \nLocation: " + url("/tagged.mp3")));

        grid(activity).getChildAt(1).performClick();
        host.settleUntil(() -> activity.trackInfoReady);
        // The same AlertDialog is reused, so its message is read again after the second click.
        shown = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.contains("Title: Plain\nArtist: \nAlbum: \nGenre: \nComment: \nLocation: " + url("/plain.mp3")));

        grid(activity).getChildAt(2).performClick();
        host.settleUntil(() -> ShadowToast.getLatestToast() != null);
        // The 404 for missing.mp3 shows the unable_to_get_track_info toast, leaves trackInfoReady
        // false and puts the status code in errorMessage.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoReady);
        assertTrue(activity.errorMessage, activity.errorMessage.contains("404"));
    }

    @Test
    public void cellButtonDownloadsTheTrack() throws Exception {
        AudioplayerActivity activity = startOnLocalTracks();
        grid(activity).getChildAt(1).findViewById(R.id.track_button).performClick();
        // The button reads Cancel right after the click, before settle delivers the download, and
        // Delete once the download has run.
        assertTrue(AppHost.cells(activity).contains("Plain [Cancel]"));
        host.settle();
        assertTrue(AppHost.cells(activity).contains("Plain [Delete]"));
        // The cache's audio directory then holds one file with all 4,000 bytes.
        assertEquals(4000, new File(activity.getCacheDir(), "audio").listFiles()[0].length());
    }
}
