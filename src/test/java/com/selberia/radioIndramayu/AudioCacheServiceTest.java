/*
 * Tests the audio cache service end to end under Robolectric. A loopback HTTP server serves a
 * fixed 20000-byte song, the AppHost creates the services and delivers their intents, and a local
 * receiver collects every reply broadcast into got. Each test sends action intents, pumps the
 * host, and then checks the broadcasts, the item status and the files on disk. The "/slow.mp3"
 * path stops after its first 8192 bytes until release is counted down, so a download can be
 * cancelled partway. tearDown removes the files of every recorded URL and the saved cache files,
 * and clears their registered maps.
 */
package com.selberia.radioIndramayu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selberia.radioIndramayu.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache service by its intents and bound calls, downloading from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix for component and action names, B the prefix of the cache's
     * broadcast actions, and X the prefix of extra keys.
     */
    private static final String P = "com.selberia.radioIndramayu.", B = P + "AudioCache.broadcast.", X = P + "extra.";
    /**
     * Filled from a fixed seed in setUp, so every run serves the same bytes; it is longer than the
     * 8192-byte first chunk, so the slow path has a second part to hold back.
     */
    private final byte[] song = new byte[20_000];
    /**
     * firstSent opens once the slow response has flushed its first chunk; release lets that
     * response finish, and the handler waits at most five seconds for it.
     */
    private final CountDownLatch firstSent = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Every broadcast received, in arrival order; has() searches this list.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Every URL a test used, so that tearDown can delete its cached file and its ".tmp" file.
     */
    private final List<String> urls = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(song);
        // Port 0 lets the system choose a free loopback port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths ending in ".html" are answered as an HTML page, which the error test expects
            // the service to reject; all other paths are answered as MP3 audio.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full song length is declared before any byte is written, even on the slow path.
            ex.sendResponseHeaders(200, song.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(song, 0, 8192);
                out.flush();
                // Only the slow path blocks between the two chunks: it signals firstSent and then
                // waits for release or five seconds.
                if (path.equals("/slow.mp3")) {
                    firstSent.countDown();
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(song, 8192, song.length - 8192);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        host = new AppHost();
        // The START intent creates the service on its first delivery.
        cache = start(host);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"LOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "DELETED", "STATUS_CHANGE"})
            filter.addAction(B + action);
        // Broadcasts that carry the default category match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        cache.onDestroy();
        // Unblocks any slow response that is still waiting, so its handler thread is not held for
        // up to five seconds while the server stops.
        release.countDown();
        server.stop(0);
        for (String url : urls) {
            // The generated path is the one getCachedPath gives back, as the saved-cache test
            // asserts, so both the finished file and a partial ".tmp" file are removed.
            String path = AudioCacheMap.EMPTY.generatePath(url);
            new File(path).delete();
            new File(path + ".tmp").delete();
        }
        new File(AudioCacheMap.EMPTY.getDirectory()).delete(); // only if empty
        for (String name : new String[]{"saved.dat", "a.dat", "b.dat", "old.dat"}) {
            host.app.deleteFile(name);
            // Clears any map registered under these names, so the next test does not start with
            // it.
            AudioCacheService.registerCache(name, null);
        }
    }

    @Test
    public void downloadsOnceThenDeletes() throws Exception {
        String url = url("/song.mp3");
        download(url);
        String path = cache.getCachedPath(url);
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(has("DOWNLOADED", "FROM_URI", url) && cache.isCached(url));
        assertEquals(Status.DOWNLOADED, cache.getItem(url).status);

        download(url);
        // A second request for a cached URL reports ALREADY_IN_CACHE, and the service leaves the
        // foreground.
        assertTrue(has("ALREADY_IN_CACHE", "FROM_URI", url) && shadowOf(cache).isForegroundStopped());

        send(host, "DELETE", "FROM_URI", url);
        // Pumps for up to ten seconds until the DELETED broadcast arrives.
        host.pumpUntil(() -> has("DELETED", "FROM_URI", url));
        assertFalse(new File(path).exists() || cache.isCached(url));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        String url = url("/song.mp3");
        download(url);
        send(host, "SAVE_CACHE", "FILENAME", "saved.dat");
        host.pump();
        assertTrue(has("SAVED", "FILENAME", "saved.dat"));
        // Ends the first service before a second host stands in for a new process.
        cache.onDestroy();

        // A new process has no registered maps: the load has to read the file.
        AudioCacheService.registerCache("saved.dat", null);
        AppHost second = new AppHost();
        cache = start(second);
        send(second, "LOAD_CACHE", "FILENAME", "saved.dat");
        second.pump();
        assertNotNull(AudioCacheService.getCacheMap("saved.dat"));
        // The loaded map is queried only after it has been made the active file.
        cache.setActiveFile("saved.dat", false);
        assertTrue(cache.isCached(url));
        assertEquals(Status.DOWNLOADED, cache.getItem(url).status);
        // The path comes from the URL alone, so the map loaded from the file points where a fresh
        // map would.
        assertEquals(AudioCacheMap.EMPTY.generatePath(url), cache.getCachedPath(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = url("/song.mp3");
        cache.setActiveFile("a.dat", false);
        host.pump();
        send(host, "DOWNLOAD", "FROM_URI", url); // stamped a.dat
        // b.dat becomes active before the queued download runs, yet the download must still be
        // recorded in a.dat, the file its intent was stamped with.
        cache.setActiveFile("b.dat", false);
        host.pump();
        assertTrue(has("DOWNLOADED", "FROM_URI", url));
        assertFalse(cache.isTracked(url));
        // a.dat is read back from storage into a new, separate map.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        try (InputStream in = host.app.openFileInput("a.dat")) {
            saved.load(in);
        }
        assertTrue(saved.isCached(url));
        assertArrayEquals(song, Files.readAllBytes(new File(saved.getPath(url)).toPath()));
    }

    @Test
    public void mergeAndDeleteFoldsAnOlderFileIn() throws Exception {
        String oldUrl = "http://127.0.0.1/old.mp3", curUrl = "http://127.0.0.1/cur.mp3";
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setDownloaded(oldUrl, true);
        try (OutputStream out = host.app.openFileOutput("old.dat", Context.MODE_PRIVATE)) {
            old.save(out);
        }
        // The current URL is tracked before the merge, and it must still be tracked afterwards
        // alongside the merged one.
        cache.setItemStatus(curUrl, Status.READY);
        // MERGE_AND_DELETE asks the loader to fold old.dat into the active map and then delete the
        // file.
        cache.startService(new Intent(cache, AudioCacheLoader.class).putExtra(X + "FILENAME", "old.dat")
                .putExtra(X + "MERGE_AND_DELETE", true));
        // The deleted file is the signal that the merge has ended.
        host.pumpUntil(() -> !host.app.getFileStreamPath("old.dat").exists());
        assertTrue(cache.isCached(oldUrl) && cache.isTracked(curUrl));
        assertTrue(has("LOADED", "FILENAME", "old.dat"));
        // The merged file's map is not left registered.
        assertNull(AudioCacheService.getCacheMap("old.dat"));
    }

    @Test
    public void htmlAnswerAndClosedPortAreErrors() throws Exception {
        int closed;
        // A socket bound to port 0 and then closed leaves a port with nothing listening; the dead
        // URL is recorded by hand, because url() uses the HTTP server's port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + closed + "/gone.mp3";
        urls.add(dead);
        for (String url : new String[]{url("/page.html"), dead}) {
            // Cleared so that each pass sees only the broadcasts for its own URL.
            got.clear();
            download(url);
            assertTrue(url, got.stream().anyMatch(i -> i.getAction().equals(B + "ERROR")));
            assertEquals(Status.ERROR, cache.getItem(url).status);
            // A failed download leaves no file at the cached path.
            assertFalse(new File(cache.getCachedPath(url)).exists());
        }
    }

    @Test
    public void cancelDuringDownloadLeavesNoFile() throws Exception {
        String url = url("/slow.mp3");
        // Delivered without pumping, so the downloader's start intent is still queued; peeking
        // leaves it in place, and host.service returns the same instance that the pump will later
        // deliver to.
        send(host, "DOWNLOAD", "FROM_URI", url);
        FileDownloader downloader = (FileDownloader) host.service(shadowOf(host.app).peekNextStartedService());
        // Android's main thread would hand the cancel to the downloader while its worker downloads.
        Thread canceller = new Thread(() -> {
            try {
                // The cancel is sent only after the first chunk has been sent, so it arrives in
                // the middle of the transfer.
                if (firstSent.await(5, TimeUnit.SECONDS))
                    downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                            .putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Always counted down, even after a timeout, so the server's handler can finish.
            release.countDown();
        });
        canceller.start();
        // Runs the downloader's worker on this thread; the cancel from the other thread arrives
        // while it is reading.
        host.pump();
        canceller.join();
        assertTrue(has("STATUS_CHANGE", "STATUS", "CANCELLED"));
        assertEquals(Status.CANCELLED, cache.getItem(url).status);
        String path = cache.getCachedPath(url);
        // A cancelled download sends no DOWNLOADED broadcast and leaves neither the finished file
        // nor the ".tmp" file.
        assertFalse(has("DOWNLOADED", "FROM_URI", url) || new File(path).exists() || new File(path + ".tmp").exists());
    }

    /**
     * Delivers START with an empty file name and returns the service instance the host created for
     * that intent.
     */
    private static AudioCacheService start(AppHost appHost) {
        return (AudioCacheService) appHost.service(send(appHost, "START", "FILENAME", ""));
    }

    private void download(String url) {
        send(host, "DOWNLOAD", "FROM_URI", url);
        host.pump();
    }

    /**
     * Builds the cache action with one string extra, delivers it at once, and returns it so
     * start() can look up its service.
     */
    private static Intent send(AppHost appHost, String action, String extra, String value) {
        Intent intent = new Intent(appHost.app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
        appHost.deliver(intent.putExtra(X + extra, value));
        return intent;
    }

    /**
     * Records each URL for tearDown to clean up.
     */
    private String url(String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        urls.add(url);
        return url;
    }

    private boolean has(String action, String extra, String value) {
        // value.equals also returns false when the extra is absent.
        return got.stream().anyMatch(i -> i.getAction().equals(B + action) && value.equals(i.getStringExtra(X + extra)));
    }
}
