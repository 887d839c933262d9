/*
 * Runs AudioCacheService against a local HttpServer whose paths answer with a full body, an
 * unacceptable content type, a 404, or a body that trickles out until the test ends. setUp starts
 * the server, the list screen and the bound cache service before each test, and records every
 * status the service's listener reports. Each step is followed by host.run before its results are
 * checked: the statuses heard, the broadcasts recorded on the app and the files on disk. The cases
 * cover download, answering from the cache, errors, cancelling, deleting, ordering a load behind a
 * save, clearing missing files, and refusing without storage.
 */
package com.Valravia.SoundsRingtones;

import static com.Valravia.SoundsRingtones.CacheItem.Status.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache through AudioCacheService's intents and bound calls, with its downloads served
 * by a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefix of the cache service's actions and broadcasts; actions add "action." after it and
     * broadcasts add "broadcast.".
     */
    private static final String CACHE = "com.Valravia.SoundsRingtones.AudioCache.";
    /**
     * The prefix of every extra key these tests put or read.
     */
    private static final String EXTRA = "com.Valravia.SoundsRingtones.extra.";
    /**
     * The body that /tone.wav serves; setUp sets one byte so the byte-for-byte comparison is not
     * against an all-zero array.
     */
    private final byte[] tone = new byte[30000];
    /**
     * Counted down when the slow request arrives, so the cancel test waits until the download is
     * really under way.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    /**
     * Read by the server's handler thread and set by tearDown on the test thread, hence volatile;
     * it ends the slow response.
     */
    private volatile boolean done;
    private HttpServer server;
    private Host host;
    private Audio99640 activity;
    private AudioCacheService cache;
    /**
     * Every status the listener reports, in the order it reports them.
     */
    private final List<CacheItem.Status> statuses = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        tone[100] = 7;
        // Downloads are refused without mounted storage, so each test starts with storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", ex -> answer(ex, 200, "audio/wav", tone));
        // A 200 answer whose content type is HTML, which the download must reject.
        server.createContext("/page.wav", ex -> answer(ex, 200, "text/html; charset=utf-8", new byte[9]));
        server.createContext("/gone.wav", ex -> answer(ex, 404, "text/plain", new byte[9]));
        // a byte every 20 ms, for at most 5 s, until the client hangs up
        server.createContext("/slow.wav", ex -> {
            slowAsked.countDown();
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 makes HttpServer send the body chunked, so bytes can keep coming with
            // no fixed end.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // At most 250 bytes, one per 20 ms, which caps the response at 5 seconds even if
                // done is never set.
                for (int i = 0; i < 250 && !done; i++) {
                    out.write(1);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        server.start();
        host = new Host();
        activity = host.start();
        cache = host.service(AudioCacheService.class);
        // The listener appends each status, so a test can compare the whole sequence.
        cache.setListener((path, status) -> statuses.add(status));
    }

    @After
    public void tearDown() {
        // Set before stopping the server so the slow handler leaves its loop.
        done = true;
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body, so the client reads exactly these bytes.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts AudioCacheService with this action and extra, as Audio99640 does, and runs it. */
    private void send(String action, String extra, String value) {
        // An explicit intent, with no data, aimed at the cache service and carrying one string
        // extra.
        host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
        host.run();
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric keeps every broadcast sent on the app, so only those with the asked action
        // are kept.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if (intent.getAction().equals(action))
                found.add(intent);
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = sent(action);
        // The most recent match; if none was sent the index is -1 and the lookup throws, failing
        // the test.
        return found.get(found.size() - 1);
    }

    @Test
    public void downloadsIntoTheCacheThenAnswersAlreadyInCache() throws IOException {
        String url = url("/tone.wav");
        send("DOWNLOAD", "FROM_URI", url);
        // One request passes through three statuses: QUEUED when asked, DOWNLOADING when the
        // transfer starts, DOWNLOADED when it ends.
        assertEquals(asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses);
        File file = new File(cache.getFilePath(url));
        // The stored path is the one generatePath derives from the URL, and it sits directly in
        // the cache directory.
        assertEquals(cache.generatePath(url), file.getPath());
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(url, last(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("DOWNLOADED", last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

        // A second request for a cached URL, with the flag that comes back as AUTOPLAY set to
        // true.
        assertTrue(cache.downloadFile(url, false, true));
        host.run();
        Intent answer = last(CACHE + "broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), answer.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(answer.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(READY, cache.getStatus(url));
        // Still one DOWNLOADED broadcast, so the second request fetched nothing and was answered
        // from the cache.
        assertEquals(1, sent(CACHE + "broadcast.DOWNLOADED").size());
    }

    @Test
    public void anUnacceptableTypeOrAFailedRequestEndsInErrorWithItsMessage() {
        String page = url("/page.wav");
        cache.downloadFile(page, false, false);
        host.run();
        assertEquals(ERROR, cache.getStatus(page));
        Intent error = last(CACHE + "broadcast.ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        // The error message names the rejected content type.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isCached(page));

        String gone = url("/gone.wav");
        cache.downloadFile(gone, false, false);
        host.run();
        assertEquals(ERROR, cache.getStatus(gone));
        // The message ends with the HTTP status code and its reason phrase.
        assertTrue(last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").endsWith(": 404 Not Found"));
        assertFalse(new File(cache.getFilePath(gone)).exists());
    }

    @Test
    public void cancellingADownloadInProgressEndsCancelled() throws Exception {
        String url = url("/slow.wav");
        cache.downloadFile(url, false, false);
        // the download runs on the downloader's own thread while the cancel is sent
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits up to 5 seconds for the request to reach the server, and fails if it never does.
        assertTrue(slowAsked.await(5, TimeUnit.SECONDS));
        // Runs the main looper's pending work so the status change is in place before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DOWNLOADING, cache.getStatus(url));
        cache.cancelDownload(url);
        host.run();
        assertEquals(asList(QUEUED, DOWNLOADING, CANCELLED), statuses);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the finished file nor the partial temp file may remain after a cancel.
        assertFalse(new File(cache.getTempPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        String url = url("/tone.wav");
        cache.downloadFile(url, false, false);
        host.run();
        File file = new File(cache.getFilePath(url));
        // Deleting through the service's DELETE action, as the screen does.
        send("DELETE", "FROM_URI", url);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(READY, cache.getStatus(url));
        assertEquals(file.getPath(), last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A record that claims to be cached but has no file on disk: the delete still clears the
        // flag and resets the status, but sends no second DELETED broadcast.
        cache.setCacheFlag(url, true);
        cache.setStatus(url, STOPPED);
        send("DELETE", "FROM_URI", url);
        assertFalse(cache.isCached(url));
        assertEquals(READY, cache.getStatus(url));
        assertEquals(1, sent(CACHE + "broadcast.DELETED").size());
    }

    @Test
    public void savesAndLoadsTheRecordsAndQueuesALoadBehindASave() {
        String url = url("/tone.wav");
        cache.setFilePath(url, "/cache/tone.wav");
        cache.setCacheFlag(url, true);
        cache.setStatus(url, STOPPED);
        // Saves the records to t.dat under that name.
        send("SAVE_CACHE", "FILENAME", "t.dat");
        assertEquals("t.dat", last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // A second service instance apart from the Host's, so whatever it reports can only come
        // from the loaded file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // Started by calling onStartCommand directly, since this instance is not started through
        // the app.
        fresh.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"), 0, 1);
        host.run();
        assertTrue(fresh.isCached(url));
        assertEquals("/cache/tone.wav", fresh.getFilePath(url));
        assertEquals(STOPPED, fresh.getStatus(url));

        // the screen's file is saved, with the record added since, before the other one loads
        String other = url("/page.wav");
        cache.setCacheFlag(other, true);
        // Saves the screen's own file first, then loads t.dat in place of the current records,
        // which drops other because t.dat was written before other was added.
        cache.queueLoad("t.dat");
        host.run();
        assertEquals("Audio99640_cache.dat", last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("t.dat", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.hasItem(other));
        assertTrue(cache.isCached(url));
        // Loading the screen's own file back brings other's record back.
        cache.queueLoad("Audio99640_cache.dat");
        host.run();
        assertTrue(cache.isCached(other));
        // A status change reaches both the listener and a STATUS_CHANGE broadcast naming the file.
        cache.setStatus(other, PAUSED);
        assertEquals(PAUSED, statuses.get(statuses.size() - 1));
        assertEquals(other, last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void theListScreenClearsMissingFilesAndMarksTheCurrentItemPlaying() throws Exception {
        ListView list = activity.getListView();
        String missing = ((AudioItem) list.getAdapter().getItem(0)).getUri();
        String current = ((AudioItem) list.getAdapter().getItem(1)).getUri();
        // Row 0 is marked cached with a path where no file exists.
        cache.setFilePath(missing, new File(cache.getCacheDirectory(), "missing.wav").getPath());
        cache.setCacheFlag(missing, true);
        // Plays row 1 so that it becomes the current item.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.run();
        assertTrue(host.service(AudioService.class).isPlaying());
        // The screen goes to the background and comes back, after which the missing file's record
        // is expected to be cleared and row 1 marked PLAYING.
        host.activity.pause().stop().restart().resume();
        host.run();
        assertFalse(cache.isCached(missing));
        assertEquals(PLAYING, cache.getStatus(current));
    }

    @Test
    public void refusesWithoutStorageAndDeletesOnlyCachedItems() {
        String url = url("/tone.wav");
        // Deleting a URL with no record fails and creates none.
        assertFalse(cache.deleteCachedFile(url));
        assertFalse(cache.hasItem(url));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile(url, false, false));
        // Without storage no service is started at all.
        assertNull(shadowOf(host.app).getNextStartedService());
        cache.setCacheFlag(url, true);
        // Without storage even a cached item is not deleted, and no status is reported.
        assertFalse(cache.deleteCachedFile(url));
        assertTrue(cache.isCached(url));
        assertEquals(asList(), statuses);
    }

    @Test
    public void ignoresResultsForOtherFilesAndLoadsThePendingFileAfterAFailedSave() {
        // One record named x, sent as a LOADED result for a file the service never asked for.
        AudioCacheMap map = new AudioCacheMap();
        map.setCacheFlag("x", true);
        host.app.sendBroadcast(new Intent("com.Valravia.SoundsRingtones.AudioCacheLoader.broadcast.LOADED")
                .putExtra(EXTRA + "FILENAME", "other.dat").putExtra(EXTRA + "AUDIO_CACHE", map));
        cache.queueLoad("t.dat");
        // A save error for another file must not stop the queued load or raise an ERROR.
        host.app.sendBroadcast(new Intent("com.Valravia.SoundsRingtones.AudioCacheSaver.broadcast.ERROR")
                .putExtra(EXTRA + "FILENAME", "other.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.hasItem("x"));
        assertEquals(0, sent(CACHE + "broadcast.ERROR").size());

        // A save error for the screen's own file raises one ERROR, and the queued load of t.dat
        // still goes ahead with no SAVED.
        host.app.sendBroadcast(new Intent("com.Valravia.SoundsRingtones.AudioCacheSaver.broadcast.ERROR")
                .putExtra(EXTRA + "FILENAME", "Audio99640_cache.dat"));
        host.run();
        assertEquals(1, sent(CACHE + "broadcast.ERROR").size());
        assertEquals("t.dat", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(0, sent(CACHE + "broadcast.SAVED").size());
    }
}
