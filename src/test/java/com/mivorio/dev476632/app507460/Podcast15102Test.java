/*
 * Robolectric tests that drive the Podcast15102 launcher screen against a local HTTP feed host
 * serving stubs/feedhost. Real AudioService and AudioCacheService instances are created directly
 * and registered as the binders that bind requests for their actions receive. setUp clears shared
 * static state and records each playlist or playback broadcast as a short string in broadcasts.
 * Each test opens the screen, acts through buttons, option items or context menu picks, then calls
 * pump so the services the screen started run in order. rows, titles and last turn the outcome
 * into strings that are compared with expected text.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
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
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The launcher screen Podcast15102 on the feed host's data, with the real services it starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class Podcast15102Test {
    /**
     * Package prefix from which every intent action and extra key in these tests is built.
     */
    static final String P = "com.mivorio.dev476632.app507460.";
    /**
     * Base of the episode URIs in the served feed; cache records are looked up by HOST plus an
     * audio path.
     */
    static final String HOST = "http://localhost:47632/";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the action's last dot segment plus, when present, its state or status extra,
     * for example "PLAYLIST_NOT_LOADED NOT_FOUND" or just "PLAYLIST_EXPANDED".
     */
    final List<String> broadcasts = new ArrayList<>();
    HttpServer feedHost;
    AudioService audio;
    AudioCacheService cache;

    /**
     * Replaces any running host with one serving root; tests switch to an empty temp directory to
     * make feed and audio requests fail, then back to stubs/feedhost.
     */
    void serve(File root) throws Exception {
        if (feedHost != null) {
            feedHost.stop(0);
        }
        for (int i = 0; ; i++) {
            try {
                feedHost = FeedHost.start(root, FeedHost.PORT);
                return;
            } catch (java.net.BindException e) {
                // Retries every 500 ms, so the BindException is rethrown on the 121st failed
                // attempt, after about 60 s of waiting.
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(500); // another run holds the port
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        serve(new File("stubs/feedhost"));
        // LocalBroadcastManager keeps a static instance; clearing it makes getInstance build a
        // fresh one, so receivers from earlier tests never see this test's broadcasts or add to
        // its list.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports a 5000 ms duration with no preparation delay, so streamed and
        // downloaded episodes both have something to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Both playlist managers are cleared because the first test checks that Podcast15103's
        // manager stays untouched while this screen runs.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Podcast15102_PlaylistManager.setCurrentPlaylist(null);
        Podcast15103_PlaylistManager.setCurrentPlaylist(null);
        // Services are built here rather than by the system so pump can send start commands to the
        // same instances the screen binds to and the assertions read.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindable(cache, P + "AudioCache.action.START");
        audio = Robolectric.buildService(AudioService.class).create().get();
        bindable(audio, P + "audio.action.START");
        bindable(audio, P + "audio.action.PLAY");
        // One filter covers the audio state broadcast and the five playlist manager broadcasts;
        // adding the default category lets intents that carry it still match.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "Podcast15102.PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state extra wins when present; otherwise the status extra is used, and an
                // intent with neither is recorded with no suffix.
                String extra = intent.getStringExtra(intent.hasExtra(P + "extra.STATE") ? P + "extra.STATE" : P + "PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (extra != null ? " " + extra : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) closes the port at once so the next test's serve can bind without waiting.
        feedHost.stop(0);
    }

    /**
     * Makes a bindService call with this action and the service's component connect to this
     * instance's binder.
     */
    void bindable(android.app.Service service, String action) {
        ComponentName name = new ComponentName(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, service.onBind(null));
    }

    /** Runs the services the code started, in order, as the system would; the bound ones take their commands. */
    void pump() {
        Intent intent;
        // Idling first runs posted work, which may start services, before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two bound services and IntentService subclasses are run; any other started
        // component is dequeued and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (type == AudioCacheService.class) {
                    cache.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // A fresh IntentService is built for each intent and its handler is called on
                    // the test thread, so its work finishes before the next line.
                    IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                    // onHandleIntent is protected, so it is reached by reflection.
                    Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    method.setAccessible(true);
                    method.invoke(service, intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Idling after each command delivers its broadcasts and posted updates before the next
            // intent runs, keeping the order the screen would see.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    ActivityController<Podcast15102> start() {
        // setup runs create, start, resume and visible; the following pump runs what the screen
        // started on the way, such as the playlist load.
        ActivityController<Podcast15102> controller = Robolectric.buildActivity(Podcast15102.class).setup();
        pump();
        return controller;
    }

    Podcast15102 open() {
        return start().get();
    }

    /**
     * Laying the list out at 480 x 2000 makes it create its row views; each row gives its title
     * plus its status when that is not empty, for example "[Episode 1 Paused 0:00, Episode 2]".
     */
    static String rows(Podcast15102 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            String status = ((TextView) row.findViewById(R.id.status_text)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + (status.isEmpty() ? "" : " " + status));
        }
        return rows.toString();
    }

    /** The context menu the screen builds for a row, as a long press builds it. */
    static Menu contextMenu(Podcast15102 screen, int track) throws Exception {
        // ContextMenuBuilder is an internal framework class with no public way to build it, so it
        // is created by reflection with the screen as context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context.class).newInstance(screen);
        screen.onCreateItemContextMenu(menu, track);
        return menu;
    }

    /**
     * Lists every item's title, visible or not.
     */
    static String titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles.toString();
    }

    /**
     * Selects the first item with that title and asserts the screen handled it; services are not
     * run, so a caller can inspect started intents before anything handles them.
     */
    static void pick(Podcast15102 screen, int track, String title) throws Exception {
        Menu menu = contextMenu(screen, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }

    void select(Podcast15102 screen, int track, String title) throws Exception {
        pick(screen, track, title);
        pump();
    }

    /** Lets the screen's background tasks finish and post their results. */
    static void awaitBackground(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s, idling the main looper each round so results
        // posted from worker threads run; on timeout it returns quietly and the caller's assertion
        // fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void click(Podcast15102 screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    void menu(Podcast15102 screen, int id) {
        // Selects the options menu item with that id, then runs the services it started.
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    String last() {
        // Pairs the newest broadcast with the audio service's current title, for example
        // "STATE_CHANGED Playing Episode 2"; it needs at least one broadcast.
        return broadcasts.get(broadcasts.size() - 1) + " " + audio.getCurrentItem().title;
    }

    @Test
    public void openingExpandsTheFeedSavesItShowsItsRowsAndReopeningLoadsTheSavedFile() {
        ActivityController<Podcast15102> first = start();
        // With no saved file, loading reports NOT_FOUND, then the feed is expanded and the result
        // saved.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals("[Episode 1, Episode 2, Episode 3, Bonus track]", rows(first.get()));
        assertTrue(new File(app.getFilesDir(), "Podcast15102_playlist.json").exists());
        // Podcast15103's manager, whose code this one runs, keeps its own playlist and status.
        assertEquals(null, Podcast15103_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.UNKNOWN, Podcast15103_PlaylistManager.readStatus(app));
        // Tearing down and pumping lets the stop and unbind work run; clearing the in-memory
        // playlist then forces the reopened screen to read the saved file.
        first.pause().stop().destroy();
        pump();
        broadcasts.clear();
        Podcast15102_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[Episode 1, Episode 2, Episode 3, Bonus track]", rows(open()));
        // A load from the file is still followed by a save.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts.toString());
    }

    @Test
    public void refreshExpandsAgainWithProgressOnTheItemAndAFailingFeedEndsInTheErrorStatus() throws Exception {
        Podcast15102 screen = open();
        broadcasts.clear();
        // An empty root makes the host answer the feed request with a failure.
        serve(Files.createTempDirectory("nofeed").toFile());
        // No pump yet, so the refresh item's action view is checked while the expand request is
        // still pending.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        pump();
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts.toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast15102_PlaylistManager.readStatus(screen));
        // The error collapses the refresh item again, as a success does.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        serve(new File("stubs/feedhost"));
        menu(screen, R.id.refresh);
        assertEquals("[ERROR ERROR_EXPANDING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals("[Episode 1, Episode 2, Episode 3, Bonus track]", rows(screen));
    }

    @Test
    public void playbackFromTheContextMenuTheButtonsAndTheMenuFollowsTheService() throws Exception {
        Podcast15102 screen = open();
        // Next with nothing playing starts the first episode as a stream.
        click(screen, R.id.next);
        assertEquals("[Episode 1 Streaming\u2026 0:00, Episode 2, Episode 3, Bonus track]", rows(screen));
        click(screen, R.id.pause);
        assertEquals("[Episode 1 Paused 0:00, Episode 2, Episode 3, Bonus track]", rows(screen));
        click(screen, R.id.stop);
        assertEquals("[Episode 1 Stopped 0:00, Episode 2, Episode 3, Bonus track]", rows(screen));
        // Track 1 (Episode 2) is not the current item, so its menu offers ways to start it.
        assertEquals("[Download and play, Download, Stream, Share]", titles(contextMenu(screen, 1)));
        select(screen, 1, "Stream");
        assertEquals("STATE_CHANGED Playing Episode 2", last());
        assertEquals("[Episode 1 Stopped 0:00, Episode 2 Streaming\u2026 0:00, Episode 3, Bonus track]", rows(screen));
        // Lets 1.5 s of main-looper time pass while Episode 2 plays, after which its menu lists
        // Pause, Stop and Rewind.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertEquals("[Download, Pause, Stop, Rewind, Share]", titles(contextMenu(screen, 1)));
        select(screen, 1, "Rewind");
        assertEquals(0, audio.getPosition());
        select(screen, 1, "Pause");
        assertEquals("STATE_CHANGED Paused Episode 2", last());
        // A paused row that was paused from its own menu shows no time beside the status.
        assertEquals("[Episode 1 Stopped 0:00, Episode 2 Paused, Episode 3, Bonus track]", rows(screen));
        click(screen, R.id.play);
        assertEquals("STATE_CHANGED Playing Episode 2", last());
        click(screen, R.id.next);
        assertEquals("STATE_CHANGED Playing Episode 3", last());
        click(screen, R.id.prev);
        assertEquals("STATE_CHANGED Playing Episode 2", last());
        click(screen, R.id.pause);
        assertEquals("STATE_CHANGED Paused Episode 2", last());
        click(screen, R.id.stop);
        assertEquals("STATE_CHANGED Stopped Episode 2", last());
        select(screen, 3, "Stream");
        assertEquals("STATE_CHANGED Playing Bonus track", last());
        select(screen, 3, "Stop");
        assertEquals("STATE_CHANGED Stopped Bonus track", last());
        click(screen, R.id.play);
        // The options menu's stop acts on the same current item as the buttons.
        menu(screen, R.id.stop);
        assertEquals("STATE_CHANGED Stopped Bonus track", last());
    }

    @Test
    public void repeatModesFromTheMenuAndTheRepeatButton() {
        Podcast15102 screen = open();
        // Set from the options menu; the button then cycles from this mode.
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The button goes on from the mode in use: off, the current track, all tracks.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // The chosen mode is kept in shared preferences under the key REPEAT_MODE.
        assertEquals("OFF", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void downloadsFromTheContextMenuShowInTheRowsAndCacheErrorsAreShown() throws Exception {
        Podcast15102 screen = open();
        select(screen, 0, "Download");
        assertEquals("[Episode 1 Downloaded, Episode 2, Episode 3, Bonus track]", rows(screen));
        assertEquals("[Play, Delete download, Share]", titles(contextMenu(screen, 0)));
        select(screen, 0, "Play");
        assertEquals("STATE_CHANGED Playing Episode 1", last());
        assertTrue(audio.isPlayingLocal());
        select(screen, 0, "Delete download");
        // Deleting runs in the background, so the toast is awaited before it is read.
        awaitBackground(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isStored(HOST + "audio/episode1.wav"));
        // Download and play both stores the file and starts playing it.
        select(screen, 1, "Download and play");
        assertEquals("STATE_CHANGED Playing Episode 2", last());
        assertTrue(cache.isStored(HOST + "audio/episode2.wav"));
        // Only picked, not pumped, so the downloader does not run and the download stays pending
        // while the DOWNLOADING broadcast is faked.
        pick(screen, 2, "Download");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADING").putExtra(P + "extra.FROM_URI", HOST + "audio/episode3.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        // Bonus track shows Downloading too because its URI is also audio/episode3.wav, as the
        // share text below shows.
        assertEquals("[Episode 1 Stopped 0:00, Episode 2 Playing 0:00, Episode 3 Downloading\u2026, Bonus track Downloading\u2026]", rows(screen));
        pick(screen, 2, "Cancel download");
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The cancel is the newest started service, aimed at episode3's URI.
        Intent cancel = started.get(started.size() - 1);
        assertEquals(P + "FileDownloader.action.CANCEL " + HOST + "audio/episode3.wav", cancel.getAction() + " " + cancel.getStringExtra(P + "extra.FROM_URI"));
        // Drains the queue without running anything, so the pending download never starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // the downloader is not run: the cancel reached it before it began
        }
        // With an empty root the host answers 404, and the cache's error toast carries that code.
        serve(Files.createTempDirectory("nofeed").toFile());
        select(screen, 0, "Download");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
    }

    /** Runs the action once, from inside the cache's next status change. */
    static void onNextStatusChange(AudioCacheService cache, Runnable action) throws ReflectiveOperationException {
        // Replaces the cache's private listener; the one-element array lets the lambda flip its
        // flag, so action runs on the first status change only and later changes do nothing while
        // the replacement stays installed.
        java.lang.reflect.Field listener = AudioCacheService.class.getDeclaredField("listener");
        listener.setAccessible(true);
        boolean[] done = {false};
        listener.set(cache, (CacheListener.StatusListener) (file, status) -> {
            if (!done[0]) {
                done[0] = true;
                action.run();
            }
        });
    }

    @Test
    public void aCacheRefreshGoesOnWithItsServicesWhenTheScreenStopsMidRun() throws Exception {
        ActivityController<Podcast15102> controller = start();
        // The refresh task is built on the live screen and its doInBackground is called on the
        // test thread.
        Podcast15102.CacheRefreshTask refresh = controller.get().new CacheRefreshTask();
        // A Playing record left from an earlier run is set to Stopped; the screen stops right then.
        cache.setStatus(HOST + "audio/episode1.wav", CacheItem.CacheStatus.PLAYING);
        onNextStatusChange(cache, () -> controller.pause().stop());
        // The Playing record is turned to Stopped, which triggers the pause and stop, and the run
        // still reports true and keeps the new status.
        assertEquals(true, refresh.doInBackground(new Object[0]));
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(HOST + "audio/episode1.wav"));
    }

    @Test
    public void shareFromTheOptionsMenuAndTheContextMenuAndPreferences() throws Exception {
        Podcast15102 screen = open();
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With nothing played yet, the share text is the plain listening_to string with the app's
        // name.
        assertEquals(screen.getString(R.string.listening_to, AppUtils.getAppName(screen, 0)), share.getStringExtra(Intent.EXTRA_TEXT));
        select(screen, 1, "Stream");
        menu(screen, R.id.share);
        // Once an episode streams, the share text names it and its URI.
        assertEquals("Listening to Episode 2 " + HOST + "audio/episode2.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(screen, 3, "Share");
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing from a row uses that row's item, so Bonus track shares episode3's URI.
        assertEquals("Listening to Bonus track " + HOST + "audio/episode3.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedRowOpensItsEpisodeScreenWhichPlaysSeeksAndOffersItsMenu() throws Exception {
        Podcast15102 screen = open();
        select(screen, 0, "Stream");
        // Laying the list out first creates the row views, so child 1 exists to be clicked.
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        pump();
        assertEquals(null, shadowOf(screen).getNextStartedActivity()); // the interstitial shows first
        // One second of main-looper time later the episode screen has been started for the tapped
        // row, index 1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast15102_Episode.class.getName() + " 1", intent.getComponent().getClassName() + " " + intent.getIntExtra("TRACK_INDEX", -1));
        // The episode screen is built from the very intent the list started, so it gets the same
        // TRACK_INDEX.
        Podcast15102_Episode episode = Robolectric.buildActivity(Podcast15102_Episode.class, intent).setup().get();
        pump();
        // The screen title and the "2 of 4" position show it opened on Episode 2 while Episode 1
        // is the one playing.
        assertEquals("Podcast 15102 Episode 2 2 of 4", episode.getTitle() + " " + text(episode, R.id.title_text) + " " + text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.description_text).contains("Episode 2 of the stand-in podcast 1."));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        // Go to current track moves the screen to the item playing in the service, Episode 1.
        assertEquals("Episode 1 1 of 4", text(episode, R.id.title_text) + " " + text(episode, R.id.track_text));
        episode.findViewById(R.id.pause).performClick();
        pump();
        assertEquals("STATE_CHANGED Paused Episode 1", last());
        episode.findViewById(R.id.play).performClick();
        pump();
        assertEquals("STATE_CHANGED Playing Episode 1", last());
        android.widget.SeekBar seekBar = (android.widget.SeekBar) episode.findViewById(R.id.seekbar);
        // A change marked as from the user is what makes the screen seek the service to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audio.getPosition());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getPosition());
        shadowOf(episode).clickMenuItem(R.id.stop);
        pump();
        assertEquals("STATE_CHANGED Stopped Episode 1", last());
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals(Intent.ACTION_SEND, shadowOf(episode).getNextStartedActivity().getAction());
        shadowOf(episode).clickMenuItem(R.id.download);
        pump();
        assertTrue(cache.isStored(HOST + "audio/episode1.wav"));
        shadowOf(episode).clickMenuItem(R.id.delete);
        // The delete finishes in the background, so the test waits until the cache no longer holds
        // the file.
        awaitBackground(() -> !cache.isStored(HOST + "audio/episode1.wav"));
        assertFalse(cache.isStored(HOST + "audio/episode1.wav"));
        shadowOf(episode).clickMenuItem(R.id.download);
        // Faking the DOWNLOADING broadcast marks the download as running before Cancel download is
        // chosen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADING").putExtra(P + "extra.FROM_URI", HOST + "audio/episode1.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(P + "FileDownloader.action.CANCEL", started.get(started.size() - 1).getAction());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }
}
