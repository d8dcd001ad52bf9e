/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server. Each download serves
 * SIZE bytes in two halves, /missing.mp3 returns 404, paths ending in .html are served as
 * text/html, and /slow.mp3 pauses between halves until the release latch opens. Every matching
 * local broadcast is appended to a list that the tests filter by action. start() creates the
 * service and selects the cache. pump() then runs each service the code started, one after another
 * on the test thread, so a test issues commands and pumps before it checks statuses, files and
 * broadcasts.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives AudioCacheService as the screens do, with the downloads served by a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every action and extra name the tests build.
     */
    private static final String P = "com.mivorio.dev476632.app507460.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * 100000 bytes per download, sent as two writes of 50000.
     */
    private static final int SIZE = 100000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Opened once the slow response has sent its first half; release lets that response send the
     * rest.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a static singleton; a fresh one drops earlier tests' receivers.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // External storage is reported as mounted for every test; one test later unmounts it to
        // make a download impossible.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 asks for any free port, which the url below reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.mp3");
            if (exchange.getRequestURI().getPath().equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // /slow.mp3 is forced to audio/mpeg even though it would pass the .html check anyway;
            // only .html paths get text/html, which the service must refuse.
            exchange.getResponseHeaders().set("Content-Type", slow || !exchange.getRequestURI().getPath().endsWith(".html") ? "audio/mpeg" : "text/html; charset=utf-8");
            // A declared length of SIZE lets the client know the total; the 404 above uses -1 for
            // no body.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                out.flush();
                // The pause falls between the halves, so a cancel reaches the downloader while it
                // is halfway through.
                if (slow) {
                    requested.countDown();
                    // Waits at most 5 seconds; after a timeout the second half is sent anyway.
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE / 2]);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        // The other tests derive their URLs by replacing "episode" in this one, so they all hit
        // the same server.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts are delivered on the main looper, so they reach this list only
                // after the looper is idled.
                broadcasts.add(intent);
            }
        }, filter);
        // Both cache names are given a null map before each test; the restart test does the same
        // before starting again and then expects exactly one LOADED.
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService.putCacheMap("other_cache.dat", null);
    }

    @After
    public void tearDown() {
        // Unblocks any slow response still waiting so the server can stop at once.
        release.countDown();
        server.stop(0);
    }

    private AudioCacheService start() {
        // create() runs onCreate only; the START intent is not delivered through onStartCommand
        // here.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create();
        AudioCacheService service = controller.get();
        // Selecting the cache queues work that the pump below runs.
        service.selectCache(CACHE);
        pump();
        return service;
    }

    private void command(String action, String uri) {
        // startCommand passes flags 0 and start id 1 to onStartCommand, as a real start would.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
    }

    /** Runs each service the code started, in order, as its own worker thread would. */
    private void pump() {
        Intent intent;
        // Idling first runs posted work, which may start services that the loop then picks up.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // AudioCacheService is already running under the controller, so only other
                // services, such as the downloader, are built here and have their onHandleIntent
                // run synchronously.
                if (type != AudioCacheService.class) {
                    handle((IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each handled intent delivers its broadcasts and lets follow-up starts
            // join the queue before the next poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void handle(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected, so it is reached by reflection.
            Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void downloadEndsDownloadedWithProgressAndSurvivesARestart() {
        AudioCacheService service = start();
        command("DOWNLOAD", url);
        pump();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(url));
        assertTrue(service.isStored(url));
        File file = new File(service.getFilePath(service.getItem(url).fileName));
        // The stored file must hold every byte the server sent.
        assertEquals(SIZE, file.length());
        assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        // The test expects the first PROGRESS to report the full 100000 bytes.
        assertEquals(SIZE, received("FileDownloader.broadcast.PROGRESS").get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(1, received("AudioCache.broadcast.SAVED").size());

        // Destroying the service and dropping the in-memory map makes the next start read the
        // cache from its file.
        controller.destroy();
        AudioCacheService.putCacheMap(CACHE, null);
        service = start();
        assertEquals(1, received("AudioCache.broadcast.LOADED").size());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(url));
        assertEquals(file.getPath(), service.getFilePath(url));
    }

    @Test
    public void aRequestThatStartsNoDownloadTakesTheNotificationDown() {
        AudioCacheService service = start();
        command("DOWNLOAD", url);
        pump();
        // The same URL is already downloaded, so this request starts no download and must still
        // stop the foreground notification.
        command("DOWNLOAD", url);
        assertTrue(shadowOf(service).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, a new URL cannot be downloaded either, which must also stop the
        // foreground notification.
        command("DOWNLOAD", url.replace("episode", "other"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void entriesGatheredBeforeTheFirstSelectionJoinTheLoadedCache() {
        start();
        command("DOWNLOAD", url);
        pump();
        controller.destroy();
        AudioCacheService.putCacheMap(CACHE, null);
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create();
        AudioCacheService service = controller.get();
        String other = url.replace("episode", "other");
        // An entry set before any cache is selected must survive the later load instead of being
        // replaced by it.
        service.setStatus(other, CacheItem.CacheStatus.READY);
        service.selectCache(CACHE);
        pump();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(url));
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(other));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService service = start();
        command("DOWNLOAD", url);
        pump();
        File file = new File(service.getFilePath(url));
        command("DELETE", url);
        // DELETE finishes off the main thread, so the loop polls up to 100 times 20 ms (2 seconds)
        // and idles the looper each time to deliver the broadcast.
        for (int i = 0; i < 100 && received("AudioCache.broadcast.DELETED").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(url, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isStored(url));
    }

    @Test
    public void cancelStopsTheDownloadWithOneCancelled() throws Exception {
        AudioCacheService service = start();
        String slow = url.replace("episode", "slow");
        command("DOWNLOAD", slow);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // The downloader runs on its own thread because its handler blocks while the server waits
        // halfway through.
        Thread worker = new Thread(() -> handle(downloader.get(), download));
        worker.start();
        // Waits until the first half has been sent, so the cancel lands mid-download.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        // The cancel intent that the service starts is delivered to the running downloader through
        // onStartCommand, with start id 2, while its handler is still busy.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Letting the server finish shows that the download stops because of the cancel and not
        // because data runs out.
        release.countDown();
        worker.join(5000);
        Thread.sleep(200);
        pump();
        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertTrue(received("FileDownloader.broadcast.ERROR").isEmpty());
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void notFoundOrAWebPageEndsInErrorWithMessage() {
        AudioCacheService service = start();
        String missing = url.replace("episode", "missing");
        String page = url.replace("episode.mp3", "page.html");
        command("DOWNLOAD", missing);
        // Both downloads are queued before pumping, and pump runs them in the order they were
        // started.
        command("DOWNLOAD", page);
        pump();
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(missing));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(page));
        List<Intent> errors = received("AudioCache.broadcast.ERROR");
        assertEquals(missing, errors.get(1).getStringExtra(P + "extra.FILE"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals("Unacceptable content-type.", errors.get(2).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The refused page must leave no file behind.
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void evictionPastCapacityDeletesTheOldestFile() {
        AudioCacheService service = start();
        command("DOWNLOAD", url);
        pump();
        File file = new File(service.getFilePath(url));
        // One downloaded entry plus as many READY entries as the capacity puts the cache one over
        // capacity, so the oldest entry, the first download, is evicted: with a capacity of 10
        // that is 11 entries, and 1 is removed.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
            service.setStatus(url + i, CacheItem.CacheStatus.READY);
        }
        // Idling delivers the DELETED broadcast that the eviction sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isTracked(url));
        assertFalse(file.exists());
        assertEquals(file.getPath(), received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedByTheUpdater() {
        AudioCacheService service = start();
        command("DOWNLOAD", url);
        // The cache is switched before the download runs, so the download finishes while the other
        // cache is selected.
        service.selectCache("other_cache.dat");
        pump();
        assertFalse(service.isStored(url));
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
        service.selectCache(CACHE);
        // Switching back must show the download that finished while the other cache was selected.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(url));
        assertTrue(service.isStored(url));
    }
}
