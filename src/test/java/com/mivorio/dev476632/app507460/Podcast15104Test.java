/*
 * Tests the Podcast15104 list screen with the same rig: setUp serves the stub feed and opens the
 * screen, and tearDown stops the host and closes the rig. Assertions read rig.broadcasts, a list
 * of "ACTION detail" strings, and rows(recycler), where each row reads as "title | status" and a
 * "*" follows the current track's title. Actions go through click, menu or choose, which pump
 * afterwards. Some steps call the rig's choose, or clickMenuItem, without pumping, so that queued
 * service intents can be caught or run by hand.
 */
package com.mivorio.dev476632.app507460;

import static com.mivorio.dev476632.app507460.Podcast15104TestRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The list screen's jobs, on the feed host's podcast (3 episodes and a bonus track). */
@RunWith(RobolectricTestRunner.class)
public class Podcast15104Test {
    /**
     * Row 0's file, used as the cache key.
     */
    private static final String EPISODE_1 = HOST + "episode1.wav";
    private HttpServer feedHost;
    private Podcast15104TestRig rig;
    private Podcast15104 activity;
    private RecyclerView recycler;

    @Before
    public void setUp() throws Exception {
        feedHost = FeedHost.start(new File("stubs/feedhost"), FeedHost.PORT);
        rig = new Podcast15104TestRig();
        activity = rig.open();
        recycler = activity.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() throws Exception {
        feedHost.stop(0);
        Podcast15104TestRig.close();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        rig.pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        rig.pump();
    }

    /**
     * Long-presses the row to get its context menu, picks the item with that title, then pumps.
     */
    private void choose(int row, String item) {
        rig.choose(rig.longPress(row(recycler, row)), item);
        rig.pump();
    }

    /**
     * The refresh item's expanded action view is the progress shown while the feed expands.
     */
    private boolean spinning() {
        return MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void openExpandsTheFeedAndSavesIt_reopeningWithin24HoursLoadsTheSavedList() throws Exception {
        // The first open finds no saved list (NOT_FOUND), expands the feed and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), rig.broadcasts);
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3", "Bonus track"), rows(recycler));
        assertFalse(spinning());
        assertEquals(PlaylistStatus.SAVED, Podcast15104_PlaylistManager.readStatus(activity));

        // The screen is stopped and pending work pumped before each reopen.
        rig.screen.pause().stop();
        rig.pump();
        rig.broadcasts.clear();
        recycler = rig.open().findViewById(R.id.recycler);
        // Within the day the saved list is loaded, then saved again, with no expand.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), rig.broadcasts);
        assertEquals(4, rows(recycler).size());

        // A list saved more than a day ago is expanded from the feed again.
        rig.screen.pause().stop();
        rig.pump();
        File saved = activity.getFileStreamPath("Podcast15104_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Backdated 25 hours, an hour past the day, so the next open reports STALE and expands
        // again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (OutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        rig.broadcasts.clear();
        rig.open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), rig.broadcasts);
    }

    @Test
    public void refreshExpandsAgain_aFeedThatFailsEndsInErrorExpanding() {
        rig.broadcasts.clear();
        // Without a pump the expand is only queued, so the spinner is still on.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        rig.pump();
        assertFalse(spinning());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), rig.broadcasts);

        feedHost.stop(0);
        rig.broadcasts.clear();
        menu(R.id.refresh);
        // A failed expand broadcasts only the error, with no save, and keeps the four rows already
        // shown.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), rig.broadcasts);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast15104_PlaylistManager.readStatus(activity));
        assertFalse(spinning());
        assertEquals(4, rows(recycler).size());
    }

    @Test
    public void aPlayerWaitingForTheListTakesTheOneARefreshExpands() {
        // A player that does not hold the list waits for its manager's load, queued behind the expand.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        rig.pump();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        player.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "Podcast15104/podcast_playlist_3")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 0, Podcast15104_PlaylistManager.createLoadIntent(activity, "Podcast15104_playlist.json"), 0)), 0, 1);
        // The refresh queued an expand intent; running the manager service on it by hand lets the
        // player's waiting load receive the expanded list.
        Intent expand = shadowOf(rig.app).getNextStartedService();
        handle(Robolectric.buildService(Podcast15104_PlaylistManager.class, expand).create().get(), expand);
        rig.idle();
        // Track index 1 resolves to the second episode.
        assertEquals(HOST + "episode2.wav", player.getCurrentItem().uri);
    }

    @Test
    public void playerButtonsDriveThePlayerAndTheRowsFollow() {
        // Play before any track is current: the player's error shows in the title line.
        click(R.id.play);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        rig.broadcasts.clear();
        click(R.id.next);
        // With no track current, next selects the first track and also starts it: a track change,
        // then Preparing, then Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), rig.broadcasts);
        assertTrue(rows(recycler).get(0).startsWith("Episode 1* | Streaming…"));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.get().getState());
        assertTrue(rows(recycler).get(0).startsWith("Episode 1* | Paused"));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.audio.get().getState());
        click(R.id.next);
        assertTrue(rows(recycler).get(1).startsWith("Episode 2*"));
        click(R.id.prev);
        assertEquals(0, rig.audio.get().currentTrackIndex);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.get().getState());
        // Checked in full: stopping resets the time to 0:00 and the "*" stays on the current
        // track.
        assertEquals("Episode 1* | Stopped 0:00", rows(recycler).get(0));
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStops() {
        // The menu for an idle track that is not downloaded.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), items(rig.longPress(row(recycler, 1))));
        choose(1, "Stream");
        assertEquals(1, rig.audio.get().currentTrackIndex);
        // After two seconds of main-looper time, the streaming track's menu offers Pause, Stop and
        // Rewind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("Download", "Pause", "Stop", "Rewind", "Share"), items(rig.longPress(row(recycler, 1))));
        choose(1, "Rewind");
        assertEquals(0, rig.audio.get().getPosition());
        choose(1, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.get().getState());
        choose(1, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.get().getState());
    }

    @Test
    public void repeatItemsAndButton_stopAndPreferencesInTheOptionsMenu() {
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.get().getPlaylist().repeatMode);
        // The mode is kept in shared preferences as the enum's name under REPEAT_MODE.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, rig.audio.get().getPlaylist().repeatMode);
        // The button goes on from the mode in use: the current track, then all tracks.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.get().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.get().getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // Next starts a track so that the options menu's Stop has something to stop.
        click(R.id.next);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.get().getState());
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCacheSyncGoesOnWithItsServicesWhenTheScreenStopsMidRun() throws Exception {
        // Built on the running activity and run on the test thread by calling doInBackground
        // directly.
        Podcast15104.CacheSyncTask sync = activity.new CacheSyncTask();
        rig.cache.get().setStatus(EPISODE_1, CacheItem.CacheStatus.PLAYING);
        // Pauses and stops the screen at the cache's next status change, during the sync; it must
        // still return true and leave the track STOPPED.
        Podcast15102Test.onNextStatusChange(rig.cache.get(), () -> rig.screen.pause().stop());
        assertTrue(sync.doInBackground());
        assertEquals(CacheItem.CacheStatus.STOPPED, rig.cache.get().getStatus(EPISODE_1));
    }

    @Test
    public void downloadShowsInTheRow_theDownloadPlaysFromItsFile_deleteRemovesIt() throws Exception {
        choose(0, "Download");
        assertEquals("Episode 1 | Downloaded", rows(recycler).get(0));
        String path = rig.cache.get().getFilePath(EPISODE_1);
        assertEquals(4044, new File(path).length());
        // The menu for a downloaded track.
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), items(rig.longPress(row(recycler, 0))));
        choose(0, "Play");
        // Play on a downloaded track plays the local file.
        assertTrue(rig.audio.get().isPlayingLocal());
        choose(0, "Stop");

        choose(0, "Delete download");
        // The delete runs off the main thread, so the test polls up to 100 × 20 ms (2 s), idling
        // the looper each time, then idles once more.
        for (int i = 0; i < 100 && new File(path).exists(); i++) {
            Thread.sleep(20);
            rig.idle();
        }
        rig.idle();
        assertFalse(new File(path).exists());
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayStartsThePlayerOnceTheFileIsIn() {
        // Download and play on row 2 leaves track index 2 playing from its local file once pump
        // finishes.
        choose(2, "Download and play");
        assertEquals(AudioService.PlaybackState.Playing, rig.audio.get().getState());
        assertEquals(2, rig.audio.get().currentTrackIndex);
        assertTrue(rig.audio.get().isPlayingLocal());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        // A host that sends half of each episode, then waits.
        feedHost.stop(0);
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        // Bound to the feed host's port, so the episode uris now reach this server.
        feedHost = HttpServer.create(new InetSocketAddress("localhost", FeedHost.PORT), 0);
        feedHost.createContext("/", exchange -> {
            // Declares 100000 bytes, sends 50000, signals requested, then waits up to 5 s for
            // release and closes short.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[50000]);
                out.flush();
                requested.countDown();
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        feedHost.start();
        rig.choose(rig.longPress(row(recycler, 0)), "Download");
        // Download only queued this intent; the test runs the service on a worker thread so the
        // transfer can be cancelled while it waits.
        Intent download = shadowOf(rig.app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        Thread worker = new Thread(() -> handle(downloader.get(), download));
        worker.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        rig.idle();
        assertEquals("Episode 1 | Downloading…", rows(recycler).get(0));
        rig.choose(rig.longPress(row(recycler, 0)), "Cancel download");
        // Delivers the cancel intent to the same service instance with start id 2 while the worker
        // is still blocked.
        downloader.withIntent(shadowOf(rig.app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        worker.join(5000);
        // Gives the ending worker time to finish before pump handles what reaches the main thread.
        Thread.sleep(200);
        rig.pump();
        assertEquals("Episode 1 | Cancelled", rows(recycler).get(0));
    }

    @Test
    public void aDownloadThatFailsShowsTheCacheServicesError() {
        feedHost.stop(0);
        choose(0, "Download");
        // The last broadcast reads "ERROR message"; substring(6) drops the six characters of
        // "ERROR " and leaves the message shown in the toast.
        String error = rig.broadcasts.get(rig.broadcasts.size() - 1);
        assertTrue(error, error.startsWith("ERROR "));
        assertEquals(error.substring(6), ShadowToast.getTextOfLatestToast());
        assertEquals("Episode 1 | Error", rows(recycler).get(0));
    }

    @Test
    public void shareFromTheOptionsAndTheContextMenu() {
        menu(R.id.share);
        // With no track current, options Share names the podcast only.
        assertEquals("Listening to Podcast 15104", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(0, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Episode 1 (Stand-in podcast 3, Stand-in host 3, Jun 1, 2020) " + EPISODE_1, send.getStringExtra(Intent.EXTRA_TEXT));
        // A track without a date (nor album or artist) shares its title and uri.
        choose(3, "Share");
        // Row 3 is the bonus track, whose uri is episode3.wav.
        assertEquals("Listening to Bonus track " + HOST + "episode3.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Once episode 1 is current, options Share gives its title and uri without details.
        click(R.id.next);
        menu(R.id.share);
        assertEquals("Listening to Episode 1 " + EPISODE_1, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
