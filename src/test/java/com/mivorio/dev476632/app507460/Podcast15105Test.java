/*
 * Drives the list screen Podcast15105 and its episode screen Podcast15105_Episode under
 * Robolectric against a feed host started on the stubs/feedhost directory, with one real
 * AudioService and one AudioCacheService per test standing behind every bind the screens make. A
 * test opens a screen, then pump runs each service the code started, in start order, on the test
 * thread, idling the main looper between them so their broadcasts reach the screen and the
 * receiver that records them. Assertions read those recorded broadcasts, the laid-out rows, the
 * menus and the two services' state. withStallingHost and cancelWhileDownloading swap in a server
 * that holds a download open so a cancel can land mid-transfer.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The list screen Podcast15105 on the feed host's data, with the real services it starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class Podcast15105Test {
    /**
     * Prefix of every action and extra name built below; HOST is joined with paths such as
     * audio/episode1.wav in the assertions.
     */
    static final String P = "com.mivorio.dev476632.app507460.";
    static final String HOST = "http://localhost:47632/";
    /**
     * One server for the whole class; a test that stops it must set it to null and call
     * startFeedHost again, as the finally blocks do.
     */
    private static HttpServer feedHost;
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();
    /**
     * Both services are created once per test in setUp; pump sends start commands to these same
     * instances and binds receive their binders, so the screens and the assertions see one shared
     * state.
     */
    AudioService audio;
    AudioCacheService cache;
    /**
     * One-shot latch: each stalling request waits on it for up to 5 s before closing, so once it
     * is counted down later requests close at once.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @BeforeClass
    public static void startFeedHost() throws Exception {
        feedHost = FeedHost.start(new File("stubs/feedhost"), FeedHost.PORT);
    }

    @AfterClass
    public static void stopFeedHost() {
        feedHost.stop(0);
        feedHost = null;
    }

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a static singleton; clearing its instance by reflection drops
        // receivers that an earlier test's screens and services left, and getInstance below builds
        // a fresh one.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source the shadow player opens reports a 5000 ms duration, so seeks to 2000 or
        // 3000 and the 1500 ms of playback a test runs stay inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // These static setters hold state that outlives a test, so they are set again before the
        // services are created.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Podcast15105_PlaylistManager.setCurrentPlaylist(null);
        // Binds are matched per intent, so each action a screen binds with needs its own entry:
        // the cache for its START action, the player for START and PLAY.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindable(cache, P + "AudioCache.action.START");
        audio = Robolectric.buildService(AudioService.class).create().get();
        bindable(audio, P + "audio.action.START");
        bindable(audio, P + "audio.action.PLAY");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "Podcast15105.PlaylistManager.broadcast." + action);
        }
        filter.addAction(P + "broadcast.STATE_CHANGED");
        // With the default category in the filter, intents carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each record is the last dot segment of the action plus the STATE extra when
                // present, e.g. broadcast.STATE_CHANGED with state Playing becomes "STATE_CHANGED
                // Playing".
                String state = intent.getStringExtra(P + "extra.STATE");
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (state != null ? " " + state : ""));
            }
        }, filter);
    }

    private void bindable(android.app.Service service, String action) {
        // The service's onBind(null) result is what a matching bindService hands the screen, so
        // the screen talks to this very instance.
        ComponentName name = new ComponentName(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, service.onBind(null));
    }

    /** Runs the services the code started, in order, as the system would; the services the screens bind take their commands. */
    void pump() {
        Intent intent;
        // First idle lets whatever setup or a click queued on the main thread run before any
        // service does.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while one is handled join the queue and run in turn, so the loop ends
        // only when nothing remains started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    // Commands go to the shared instances rather than new ones, each with start id
                    // 1.
                    audio.onStartCommand(intent, 0, 1);
                } else if (type == AudioCacheService.class) {
                    cache.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // Any other IntentService gets a fresh instance per intent; a started class
                    // that is neither of the services nor an IntentService is taken off the queue
                    // and not run.
                    handle(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each service delivers its broadcasts before the next one starts,
            // keeping the order the recorded broadcasts assert.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void handle(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected, so it is called by reflection on the test thread
            // instead of the service's worker thread; the work is done when handle returns, and an
            // exception it throws arrives wrapped and becomes an AssertionError.
            Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    ActivityController<Podcast15105> open() {
        // setup runs the screen through create, start and resume; pump then runs the playlist
        // manager and service starts the screen issued.
        ActivityController<Podcast15105> controller = Robolectric.buildActivity(Podcast15105.class).setup();
        pump();
        return controller;
    }

    static List<String> rows(Podcast15105 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without measure and layout the recycler binds no rows and has no children; each entry is
        // the title plus the status when it is not empty, e.g. "Episode 1 Paused 0:00".
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            String status = ((TextView) row.findViewById(R.id.status_text)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + (status.isEmpty() ? "" : " " + status));
        }
        return rows;
    }

    /** The context menu the screen builds for a row, as a long press builds it. */
    static Menu contextMenu(Podcast15105 screen, int track) throws Exception {
        // Builds the platform's internal context menu class by reflection with the screen as its
        // context and lets the screen fill it for the given track, as a long press would, without
        // showing any dialog.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context.class).newInstance(screen);
        screen.onCreateItemContextMenu(menu, track);
        return menu;
    }

    static String titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // Titles come back as a list string, e.g. "[Play, Delete download, Share]", which the
        // tests compare whole.
        return titles.toString();
    }

    void select(Podcast15105 screen, int track, String title) throws Exception {
        // choose only hands the item to the screen; the pump runs the services its choice started.
        choose(screen, track, title);
        pump();
    }

    static void choose(Podcast15105 screen, int track, String title) throws Exception {
        Menu menu = contextMenu(screen, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // The first item whose title matches exactly is chosen, and the screen must report
                // it handled; a title not in the menu fails with the titles it did hold.
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }

    interface Step {
        /**
         * Unlike Runnable, a step may throw checked exceptions, so steps can call choose and
         * contextMenu directly.
         */
        void run() throws Exception;
    }

    /** Runs the steps with the feed host replaced by one that answers 404, but stalls on episode 3 until released. */
    void withStallingHost(Step steps) throws Exception {
        // The stalling server takes the same port, so the feed host must be stopped first.
        feedHost.stop(0);
        HttpServer stalling = HttpServer.create(new InetSocketAddress("localhost", FeedHost.PORT), 0);
        stalling.createContext("/", exchange -> {
            // Paths containing episode3 get 200, all others 404; both declare a length of 4044 but
            // only 100 zero bytes are written, so the client keeps reading until the exchange
            // closes after release.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("episode3") ? 200 : 404, 4044);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        stalling.start();
        try {
            steps.run();
        } finally {
            // Counting down first lets any handler still waiting close its exchange, so stop does
            // not cut a request off mid-wait; feedHost is then nulled and the normal host started
            // again.
            release.countDown();
            stalling.stop(0);
            feedHost = null;
            startFeedHost();
        }
    }

    /** Starts episode 3's download, cancels it while it runs and lets the downloader end. */
    void cancelWhileDownloading(Step start, Step cancel) throws Exception {
        // The download's intent is taken from the queue here rather than by pump, so
        // FileDownloader runs on its own thread and can stall on the body while the test thread
        // goes on.
        start.run();
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> handle(downloader, download));
        worker.start();
        // Status DOWNLOADING shows the downloader is inside its transfer; the idle then lets the
        // screen catch up, so its menus offer the cancel.
        await(() -> cache.getStatus(HOST + "audio/episode3.wav") == CacheItem.CacheStatus.DOWNLOADING);
        shadowOf(Looper.getMainLooper()).idle();
        cancel.run();
        // The next started service is taken to be the cancel the step sent, and it goes to the
        // running downloader through onStartCommand with start id 2 rather than to a new instance.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the stalled response lets the transfer end after the cancel, and the join
        // waits up to 5 s for the worker before pump runs what the downloader started.
        release.countDown();
        worker.join(5000);
        pump();
    }

    /** Waits for the answers of the cache's background tasks (file deletes). */
    void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 250 times with 20 ms sleeps, about 5 s, idling the main looper each time so
        // results posted from background threads are delivered; the final assert fails if the
        // condition never held.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void openingExpandsTheFeedSavesItAndShowsItsRows() {
        Podcast15105 screen = open().get();
        // On a fresh start the manager reports not loaded, expands the feed, then saves it to the
        // file checked below.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals("[Episode 1, Episode 2, Episode 3, Bonus track]", rows(screen).toString());
        assertTrue(new File(app.getFilesDir(), "Podcast15105_playlist.json").exists());
    }

    void click(Podcast15105 screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    String last() {
        // The latest recorded broadcast plus the title of the player's current item, e.g.
        // "STATE_CHANGED Playing Episode 2".
        return broadcasts.get(broadcasts.size() - 1) + " " + audio.getCurrentItem().title;
    }

    @Test
    public void playbackFromTheContextMenuAndTheButtonsFollowsTheService() throws Exception {
        Podcast15105 screen = open().get();
        click(screen, R.id.play);
        // Play with no track selected yet leaves the screen's error string in the title field;
        // next then starts the first episode.
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), text(screen, R.id.track_title));
        click(screen, R.id.next);
        assertEquals("[Episode 1 Streaming\u2026 0:00, Episode 2, Episode 3, Bonus track]", rows(screen).toString());
        click(screen, R.id.pause);
        assertEquals("[Episode 1 Paused 0:00, Episode 2, Episode 3, Bonus track]", rows(screen).toString());
        click(screen, R.id.stop);
        assertEquals("[Episode 1 Stopped 0:00, Episode 2, Episode 3, Bonus track]", rows(screen).toString());
        assertEquals("[Download and play, Download, Stream, Share]", titles(contextMenu(screen, 1)));
        select(screen, 1, "Stream");
        assertEquals("STATE_CHANGED Playing Episode 2", last());
        assertEquals("[Episode 1 Stopped 0:00, Episode 2 Streaming\u2026 0:00, Episode 3, Bonus track]", rows(screen).toString());
        // Letting 1500 ms of looper time pass moves the stream to playing, which changes what the
        // row's context menu offers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("[Download, Pause, Stop, Rewind, Share]", titles(contextMenu(screen, 1)));
        select(screen, 1, "Rewind");
        assertEquals(0, audio.getPosition());
        select(screen, 1, "Pause");
        assertEquals("STATE_CHANGED Paused Episode 2", last());
        assertEquals("[Episode 1 Stopped 0:00, Episode 2 Paused, Episode 3, Bonus track]", rows(screen).toString());
        click(screen, R.id.play);
        assertEquals("STATE_CHANGED Playing Episode 2", last());
        click(screen, R.id.next);
        assertEquals("STATE_CHANGED Playing Episode 3", last());
        click(screen, R.id.prev);
        assertEquals("STATE_CHANGED Playing Episode 2", last());
        click(screen, R.id.stop);
        assertEquals("STATE_CHANGED Stopped Episode 2", last());
        select(screen, 3, "Stream");
        select(screen, 3, "Stop");
        assertEquals("STATE_CHANGED Stopped Bonus track", last());
        click(screen, R.id.play);
        // The options menu's stop item, after the play button, must also leave the bonus track
        // stopped.
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertEquals("STATE_CHANGED Stopped Bonus track", last());
    }

    @Test
    public void repeatModesFromTheMenuAndTheRepeatButton() {
        Podcast15105 screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The button goes on from the mode in use: off, the current track, all tracks.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // The mode is also written to shared preferences under this name and key, as the enum
        // name.
        assertEquals("OFF", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void aCacheRefreshGoesOnWithItsServicesWhenTheScreenStopsMidRun() throws Exception {
        ActivityController<Podcast15105> controller = open();
        // The inner task is built on the open screen, and a hook handed to
        // Podcast15102Test.onNextStatusChange pauses and stops that screen; doInBackground then
        // runs on the test thread and must still return true and leave episode 1 STOPPED.
        Podcast15105.CacheStatusTask refresh = controller.get().new CacheStatusTask();
        cache.setStatus(HOST + "audio/episode1.wav", CacheItem.CacheStatus.PLAYING);
        Podcast15102Test.onNextStatusChange(cache, () -> controller.pause().stop());
        assertTrue(refresh.doInBackground());
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(HOST + "audio/episode1.wav"));
    }

    @Test
    public void reopeningLoadsTheSavedPlaylistRefreshExpandsAgainAndAFailingFeedEndsInError() throws Exception {
        open().pause().stop().destroy();
        pump();
        broadcasts.clear();
        ActivityController<Podcast15105> second = open();
        // A reopened screen finds the saved list: loaded, then saved, with no expand.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(4, rows(second.get()).size());
        second.pause().stop().destroy();
        pump();
        File saved = new File(app.getFilesDir(), "Podcast15105_playlist.json");
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
        // The saved timestamp is set 25 hours back, after which opening reports not loaded and
        // expands the feed again.
        java.nio.file.Files.write(saved.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L).toString().getBytes("UTF-8"));
        broadcasts.clear();
        Podcast15105 screen = open().get();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        broadcasts.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh is running and collapses
        // once pump has run it.
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertFalse(refresh.isActionViewExpanded());
        feedHost.stop(0);
        try {
            broadcasts.clear();
            shadowOf(screen).clickMenuItem(R.id.refresh);
            pump();
            // With the feed host stopped a refresh ends in a single ERROR broadcast, the saved
            // status reads ERROR_EXPANDING, and the four rows already shown stay.
            assertEquals("[ERROR]", broadcasts.toString());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast15105_PlaylistManager.readStatus(screen));
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(4, rows(screen).size());
        } finally {
            feedHost = null;
            startFeedHost();
        }
    }

    @Test
    public void aPlayerWaitingForTheListTakesTheOneARefreshExpands() {
        Podcast15105 screen = open().get();
        // A player that does not hold the list waits for its manager's load, queued behind the expand.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        pump();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        player.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "Podcast15105/podcast_playlist_4")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, Podcast15105_PlaylistManager.buildLoadIntent(app, "Podcast15105_playlist.json"), 0)), 0, 1);
        // Only the first queued start, the expand from the refresh, is run by hand here before
        // idling; the player then must hold track 1 of that list, episode 2.
        Intent expand = shadowOf(app).getNextStartedService();
        handle(Robolectric.buildService(Podcast15105_PlaylistManager.class, expand).create().get(), expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOST + "audio/episode2.wav", player.getCurrentItem().uri);
    }

    @Test
    public void downloadsFromTheContextMenuShowInTheRows() throws Exception {
        Podcast15105 screen = open().get();
        String episode1 = HOST + "audio/episode1.wav";
        select(screen, 0, "Download");
        // The download runs during select's pump, so the row shows it finished and the file sits
        // at the cache's path.
        assertEquals("Episode 1 Downloaded", rows(screen).get(0));
        File file = new File(cache.getFilePath(episode1));
        assertTrue(file.exists());
        assertEquals("[Play, Delete download, Share]", titles(contextMenu(screen, 0)));
        select(screen, 0, "Delete download");
        // The delete finishes on a background task, so the test waits for the screen's toast
        // before checking the file.
        await(() -> screen.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        assertEquals("Episode 1 Ready", rows(screen).get(0));

        select(screen, 1, "Download and play");
        assertEquals("STATE_CHANGED Playing Episode 2", last());
        assertTrue(audio.isPlayingLocal());

        // Inside the stall, episode 3's download is cancelled mid-transfer; the latch is then
        // already released, so the 404 for episode 1 comes back at once and the row shows Error
        // with a toast naming 404.
        withStallingHost(() -> {
            cancelWhileDownloading(() -> choose(screen, 2, "Download"), () -> {
                assertTrue(titles(contextMenu(screen, 2)).contains("Cancel download"));
                choose(screen, 2, "Cancel download");
            });
            assertEquals("Episode 3 Cancelled", rows(screen).get(2));
            select(screen, 0, "Download");
            assertEquals("Episode 1 Error", rows(screen).get(0));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        });
    }

    @Test
    public void shareRowTapAndPreferences() throws Exception {
        Podcast15105 screen = open().get();
        select(screen, 0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A row's share text carries the title, the podcast details and the episode URL; the
        // options menu share below uses the current track and leaves the details out.
        assertEquals("Listening to Episode 1 (Stand-in podcast 4, Stand-in host 4, Jun 1, 2020) " + HOST + "audio/episode1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
        select(screen, 1, "Stream");
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 2 " + HOST + "audio/episode2.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Lays out the recycler so the third row exists to be clicked.
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing opens right after the tap; only after another second of looper time does the
        // episode screen start, given track index 2.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast15105_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
    }

    Podcast15105_Episode episode(int track) {
        // The list screen is opened first so the playlist is loaded and the services are bound;
        // its controller is dropped and only the episode screen is returned.
        open();
        Podcast15105_Episode screen = Robolectric.buildActivity(Podcast15105_Episode.class,
                new Intent(app, Podcast15105_Episode.class).putExtra("TRACK_INDEX", track)).setup().get();
        pump();
        return screen;
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void episodeScreenShowsPlaysPausesSeeksAndOffersItsMenu() {
        Podcast15105_Episode screen = episode(1);
        assertEquals("Episode 2, 2 of 4", text(screen, R.id.title_text) + ", " + text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).contains("2020"));
        assertTrue(text(screen, R.id.description_text).contains("Episode 2 of the stand-in podcast 4"));
        screen.findViewById(R.id.play).performClick();
        pump();
        assertEquals("STATE_CHANGED Playing Episode 2", last());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        pump();
        assertEquals("STATE_CHANGED Paused Episode 2", last());
        assertEquals("Paused", text(screen, R.id.status_text));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's listener is called directly with fromUser true, as a drag would, and the
        // player seeks to that 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        pump();
        assertEquals(2000, audio.getPosition());

        // A new intent changes only the track shown; goto_current_track returns to the one
        // playing.
        screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals("Episode 1", text(screen, R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(screen, R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.rewind);
        pump();
        assertEquals(0, audio.getPosition());
        assertEquals(0, bar.getProgress());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 2 (Stand-in podcast 4, Stand-in host 4, Jun 2, 2020) " + HOST + "audio/episode2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertEquals("STATE_CHANGED Stopped Episode 2", last());
    }

    @Test
    public void anEpisodeDownloadEndingWhileAnotherTrackPlaysKeepsItsOwnResumePosition() {
        Podcast15105_Episode screen = episode(1);
        screen.findViewById(R.id.play).performClick();
        pump();
        // Episode 2 plays and is seeked to 3000 before the screen switches to episode 1 and
        // downloads it; episode 1's progress then reads -1, not the playing track's 3000.
        audio.seekTo(3000);
        screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        shadowOf(screen).clickMenuItem(R.id.download);
        pump();
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertEquals(-1, cache.getProgress(HOST + "audio/episode1.wav"));
    }

    @Test
    public void episodeScreenDownloadsDeletesCancelsAndShowsErrors() throws Exception {
        Podcast15105_Episode screen = episode(0);
        // The options menu is read once and its items' visibility follows each download and
        // delete.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());
        shadowOf(screen).clickMenuItem(R.id.download);
        pump();
        assertEquals("Downloaded", text(screen, R.id.status_text));
        assertTrue(menu.findItem(R.id.delete).isVisible());
        shadowOf(screen).clickMenuItem(R.id.delete);
        await(() -> text(screen, R.id.status_text).equals("Deleted"));
        assertFalse(cache.isStored(HOST + "audio/episode1.wav"));

        withStallingHost(() -> {
            // Track 2 is episode 3, the one path the stalling server answers with 200, so its
            // download can be cancelled mid-transfer; track 0 afterwards gets the 404 at once.
            screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
            cancelWhileDownloading(() -> shadowOf(screen).clickMenuItem(R.id.download), () -> {
                assertTrue(menu.findItem(R.id.cancel_download).isVisible());
                shadowOf(screen).clickMenuItem(R.id.cancel_download);
            });
            assertEquals("Cancelled", text(screen, R.id.status_text));
            screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
            shadowOf(screen).clickMenuItem(R.id.download);
            pump();
            assertTrue(text(screen, R.id.status_text).contains("404"));
        });
    }
}
