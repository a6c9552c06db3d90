/*
 * Exercises AudioCacheService under Robolectric against a loopback HTTP server on a free port. The
 * server serves 50,000 bytes of 7s as audio, an HTML page, and a slow track held back until a
 * latch opens. A local-broadcast receiver collects the service's broadcasts and, for each progress
 * broadcast, the download notification showing at that moment; seen() turns them into NAME:key
 * strings and clears them. Each test switches to its own cache file so that tests do not share
 * saved maps, then drives work through AppHost and checks status, files and broadcasts.
 */
package com.TellaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix shared by all the cache broadcasts; seen() strips it to leave the action's last
     * word.
     */
    static final String BROADCAST = "com.TellaLin.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Notification> progressShown = new ArrayList<>();
    /**
     * Any action without the prefix is the downloader's progress broadcast, and what gets recorded
     * is the notification currently posted under the download id, not the broadcast itself.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().startsWith(BROADCAST)) {
                broadcasts.add(intent);
            } else {
                NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progressShown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }
    };
    /**
     * Filled with 7s in start so that a copy read back from disk can be compared byte for byte.
     */
    private final byte[] track = new byte[50000];
    /**
     * Holds the /slow.mp3 handler until it is counted down; stop always releases it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        Arrays.fill(track, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> send(exchange, "audio/mpeg", track));
        server.createContext("/other.mp3", exchange -> send(exchange, "audio/mpeg", track));
        server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, "audio/mpeg", track);
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Registers every broadcast name the tests expect; CATEGORY_DEFAULT is added so that
        // intents carrying that category still match.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction("com.TellaLin.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        // Registered after the service's own receivers, so it sees the notification they made.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // Unregisters first, so broadcasts sent while the host destroys services are not
        // collected; the latch is opened before server.stop so a handler blocked in /slow.mp3 can
        // return.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.destroy();
        release.countDown();
        server.stop(0);
    }

    static void send(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // A fixed length gives the response a Content-Length, which the download test finds as the
        // progress notification's maximum.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The broadcasts since the last call, as NAME or NAME:key. */
    private List<String> seen() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String key = intent.getStringExtra("com.TellaLin.extra.FROM_URI");
            names.add(intent.getAction().substring(BROADCAST.length()) + (key == null ? "" : ":" + key));
        }
        broadcasts.clear();
        return names;
    }

    private void useCacheFile(String filename) {
        service.switchCacheFile(filename);
        host.settle();
        // Clears the broadcasts caused by the switch itself, such as LOADED, so later assertions
        // see only what follows.
        broadcasts.clear();
    }

    /** Switches to the cache file and downloads the local track into it; gives the track's key. */
    private String downloadTrack(String filename) {
        useCacheFile(filename);
        String key = url("/track.mp3");
        service.downloadFile(key);
        host.settle();
        broadcasts.clear();
        return key;
    }

    @Test
    public void downloadWritesTheFileShowsProgressAndAnswersAlreadyInCache() throws Exception {
        useCacheFile("download.cache");
        String key = url("/track.mp3");
        assertTrue(service.downloadFile(key));
        // QUEUED right after the call shows the work goes through a started-service intent and
        // runs only once settle delivers it.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getCacheItem(key).status);
        host.settle();
        assertEquals(List.of("DOWNLOADING:" + key, "DOWNLOADED:" + key), seen().subList(0, 2));
        assertTrue(service.isItemDownloaded(key));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(key).status);
        File file = new File(service.getItemPath(key));
        assertTrue(file.getPath().startsWith(service.getCachePath()));
        assertTrue(Arrays.equals(track, Files.readAllBytes(file.toPath())));
        // The last notification recorded shows all 50,000 of 50,000 bytes.
        Notification progress = progressShown.get(progressShown.size() - 1);
        assertEquals(track.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(track.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        // A second request for a downloaded key answers ALREADY_IN_CACHE without queueing a start,
        // and the service has left the foreground.
        assertTrue(service.downloadFile(key));
        host.settle();
        assertEquals(List.of("ALREADY_IN_CACHE:" + key), seen());
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // queueDownload with these arguments downloads the key again even though it is already
        // cached.
        assertTrue(service.queueDownload(key, true, false, null));
        host.settle();
        assertEquals(List.of("DOWNLOADING:" + key, "DOWNLOADED:" + key), seen().subList(0, 2));
    }

    @Test
    public void htmlAnswerIsRefusedWithItsMessage() {
        useCacheFile("html.cache");
        String key = url("/page.mp3");
        service.downloadFile(key);
        host.settle();
        List<Intent> all = new ArrayList<>(broadcasts);
        // The bare ERROR name's position in seen() is also its position in the copied intent list,
        // because seen() keeps the order.
        Intent error = all.get(seen().indexOf("ERROR"));
        assertEquals(key, error.getStringExtra("com.TellaLin.extra.FILE"));
        assertTrue(error.getStringExtra("com.TellaLin.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(key).status);
        assertFalse(service.isItemDownloaded(key));
        // No downloaded flag and no file may remain after a refused answer.
        assertFalse(new File(service.getItemPath(key)).exists());
    }

    @Test
    public void cancelStopsTheDownload() {
        useCacheFile("cancel.cache");
        String key = url("/slow.mp3");
        service.downloadFile(key);
        // deliver without idling starts the download, whose request then blocks in the slow
        // handler; the cancel is delivered while it is blocked, and only then is the latch opened.
        host.deliver();
        service.cancelDownload(key);
        host.deliver();
        release.countDown();
        host.settle();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getCacheItem(key).status);
        assertFalse(service.isItemDownloaded(key));
        assertFalse(new File(service.getItemPath(key)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String key = downloadTrack("delete.cache");
        String path = service.getItemPath(key);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile refuses at once and returns false, while deleting a
        // cached file still works.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(url("/other.mp3")));
        assertTrue(service.deleteCachedFile(key));
        // The delete finishes away from the loopers, so the test polls until the DELETED broadcast
        // arrives.
        host.settleUntil(() -> !broadcasts.isEmpty());
        assertEquals(List.of("DELETED:" + key), seen());
        assertFalse(new File(path).exists());
        assertFalse(service.isItemDownloaded(key));

        String other = url("/other.mp3");
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        service.downloadFile(other);
        host.settle();
        File stuck = new File(service.getItemPath(other));
        // Replaces the downloaded file with a non-empty directory, which File.delete cannot
        // remove, to force the failure path.
        assertTrue(stuck.delete() && stuck.mkdir() && new File(stuck, "inside").createNewFile());
        broadcasts.clear();
        service.deleteCachedFile(other);
        host.settleUntil(() -> !broadcasts.isEmpty());
        // The error message is the app's unable_to_delete_file text with the path, and the entry
        // stays downloaded.
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                broadcasts.get(0).getStringExtra("com.TellaLin.extra.ERROR_MESSAGE"));
        assertTrue(service.isItemDownloaded(other));
    }

    @Test
    public void savedCacheFileLoadsBack() {
        String key = downloadTrack("saved.cache");
        String path = service.getItemPath(key);
        // Calls onStartCommand directly with the save action instead of going through a start
        // request.
        service.onStartCommand(new Intent("com.TellaLin.AudioCache.action.SAVE_CACHE"), 0, 1);
        host.settle();
        assertEquals(List.of("SAVED"), seen());

        // After destroy and registering null for the name, the fresh service knows nothing of the
        // key until settle delivers the load from the saved file.
        host.destroy();
        AudioCacheService.registerCacheMap("saved.cache", null);
        AudioCacheService fresh = host.service(AudioCacheService.class);
        fresh.switchCacheFile("saved.cache");
        assertFalse(fresh.isItemDownloaded(key));
        host.settle();
        assertEquals(List.of("LOADED"), seen());
        assertTrue(fresh.isItemDownloaded(key));
        assertEquals(path, fresh.getItemPath(key));
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFileAndRemembersAMissingOne() throws Exception {
        // Writes a separate cache file by hand with one available entry, to be merged into
        // merge.cache.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setFileName("http://elsewhere/a.mp3", "a.mp3");
        other.setAvailable("http://elsewhere/a.mp3", true);
        AudioCacheSaver.write(app, "other.cache", other);
        useCacheFile("merge.cache");
        service.scheduleMergeAndDelete("other.cache");
        // The merge ends by deleting other.cache, so the file's absence signals that merging is
        // done.
        host.settleUntil(() -> !app.getFileStreamPath("other.cache").exists());
        assertEquals(List.of("LOADED"), seen());
        assertTrue(service.isItemDownloaded("http://elsewhere/a.mp3"));
        // Scheduling the same file again once it is gone queues no start, and neither does
        // repeating a missing name after it has been tried once.
        service.scheduleMergeAndDelete("other.cache");
        assertNull(shadowOf(app).peekNextStartedService());

        service.scheduleMergeAndDelete("missing.cache");
        host.settle();
        service.scheduleMergeAndDelete("missing.cache");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThereByTheUpdater() throws Exception {
        useCacheFile("first.cache");
        String key = url("/track.mp3");
        // The switch to second.cache happens before settle, so the download queued for first.cache
        // finishes after the service has moved on; it is recorded in first.cache's saved map,
        // which is read back here through AudioCacheLoader.
        service.downloadFile(key);
        service.switchCacheFile("second.cache");
        host.settle();
        assertTrue(seen().contains("DOWNLOADED:" + key));
        assertFalse(service.isItemDownloaded(key));
        AudioCacheMap first = AudioCacheLoader.read(app, "first.cache");
        assertTrue(first.isDownloaded(key));
        assertTrue(new File(first.getPath(key)).exists());
    }

    @Test
    public void entriesPastCapacityAreDroppedWithTheirFiles() throws Exception {
        String key = downloadTrack("evict.cache");
        String path = service.getItemPath(key);
        // Adding defaultCacheSize new READY entries pushes the downloaded key out, which removes
        // it from the map at once and deletes its file in the background.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus("http://127.0.0.1/" + i, CacheItem.CacheItemStatus.READY);
        }
        assertFalse(service.containsItem(key));
        host.settleUntil(() -> !broadcasts.isEmpty());
        assertEquals(List.of("DELETED:" + key), seen());
        assertFalse(new File(path).exists());
    }
}
