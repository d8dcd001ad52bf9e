/*
 * Exercises the podcast list screen under Robolectric. Opening it expands the feed into a four-row
 * playlist and writes that list to a JSON file in the app's files directory, and later opens read
 * the file until it is more than a day old. The player buttons, options menu and row context menus
 * drive the shared audio service and cache, and the rows then show their states. Each test calls
 * open() first, because it stores the activity and its RecyclerView in the fields that the row,
 * text and click helpers read. Most actions are followed by pump() so that queued service and
 * main-thread work finishes before the asserts. Tests clear ran before a step when they need to
 * see whether that step ran the feed's EXPAND action.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The list screen's jobs, on the feed host's podcast. */
public class Podcast15103Test extends Podcast15103BaseTest {
    /**
     * Set by open(), or directly by the first test, and read by every helper below, so a reopen
     * must replace both this and list.
     */
    private Podcast15103 activity;
    private RecyclerView list;

    /**
     * Opens a fresh list screen and rebinds list to its RecyclerView, so after a reopen within one
     * test the helpers read the new screen's rows.
     */
    private Podcast15103 open() {
        activity = openList();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        return activity;
    }

    private View row(int position) {
        return row(list, position);
    }

    /**
     * Returns the text of the view with the given id inside the row at position, as a String for
     * equality and prefix checks.
     */
    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Tells whether the row is drawn as the current track: true only when the title's typeface
     * style is exactly BOLD, so an unset typeface or bold-italic counts as false.
     */
    private boolean bold(int position) {
        Typeface typeface = ((TextView) row(position).findViewById(R.id.title_text)).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    /**
     * Clicks a view on the screen, then pumps so the service intents it starts are handled before
     * the next assert.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    /**
     * Robolectric's shadow keeps the menu the activity last created, so items found here report
     * live state such as whether the refresh action view is expanded.
     */
    private Menu optionsMenu() {
        return shadowOf(activity).getOptionsMenu();
    }

    @Test
    public void opensByExpandingTheFeedAndReopensFromTheSavedPlaylistForADay() throws Exception {
        // Built directly rather than through open() so the startup load can be stepped through and
        // the refresh spinner caught mid-run.
        activity = Robolectric.buildActivity(Podcast15103.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Stops after the load step, so the refresh item is still expanded until the following
        // pump finishes the expansion.
        pumpThrough(".action.LOAD");
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(ran.toString(), ran.contains(P + "Podcast15103.PlaylistManager.action.EXPAND"));
        // Three episodes plus the bonus track, which sits at index 3.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Episode 1", rowText(0, R.id.title_text));
        assertEquals("Bonus track", rowText(3, R.id.title_text));
        // The expanded playlist is kept under this name; the reopens below read it instead of the
        // feed.
        File saved = new File(app.getFilesDir(), "Podcast15103_playlist.json");
        assertTrue(saved.exists());

        ran.clear();
        open();
        // Within the day the reopen fills the rows from the saved file without running EXPAND.
        assertFalse(ran.contains(P + "Podcast15103.PlaylistManager.action.EXPAND"));
        assertEquals("Episode 3", rowText(2, R.id.title_text));

        // A day later the saved playlist is stale and the feed is expanded again.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdates the save by a day plus 60,000 ms, so its age is past DateUtils.DAY_IN_MILLIS
        // (86,400,000 ms) whether the limit is checked with > or >=.
        json.put("timestamp", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS - 60000);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        ran.clear();
        open();
        assertTrue(ran.contains(P + "Podcast15103.PlaylistManager.action.EXPAND"));
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainAndAFeedThatFailsEndsTheProgressWithTheErrorStatus() throws Exception {
        open();
        // Cleared so that only this refresh's actions are checked.
        ran.clear();
        choose(activity, optionsMenu(), "Refresh");
        pump();
        assertTrue(ran.contains(P + "Podcast15103.PlaylistManager.action.EXPAND"));
        // The next expand cannot reach the feed; the finally block brings the host back even if an
        // assert inside fails.
        setFeedHostRunning(false);
        try {
            choose(activity, optionsMenu(), "Refresh");
            // The spinner is already showing right after the item is chosen, before pump runs the
            // expand.
            assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
            pump();
        } finally {
            setFeedHostRunning(true);
        }
        // The failed expand leaves ERROR_EXPANDING as the manager's status, ends the spinner, and
        // keeps the four rows loaded earlier.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast15103_PlaylistManager.readStatus(app));
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void aPlayerWaitingForTheListTakesTheOneARefreshExpands() {
        open();
        // A player that does not hold the list waits for its manager's load, queued behind the expand.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        pump();
        choose(activity, optionsMenu(), "Refresh");
        // Track index 1 is the second item, so once the list arrives the player's item is episode
        // 2; the PendingIntent wraps the manager's load intent for the saved file so the player
        // can ask for the list itself.
        player.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "Podcast15103/podcast_playlist_2")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, Podcast15103_PlaylistManager.createLoadIntent(app, "Podcast15103_playlist.json"), 0)), 0, 1);
        // Runs the queued work through the expand, so the load waiting behind it hands the
        // refreshed list to the player.
        pumpThrough(".action.EXPAND");
        assertEquals(EPISODE + "2.wav", player.getCurrentItem().uri);
    }

    @Test
    public void playerButtonsDriveTheServiceAndTheRowsFollow() {
        open();
        // Nothing chosen yet: the service's error shows in the title.
        click(R.id.play);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // With nothing current, next selects the first track, and its row turns bold.
        click(R.id.next);
        assertTrue(bold(0));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE + "1.wav", audio.getCurrentItem().uri);
        // Only the prefix is checked because the rest of the status carries the running time.
        assertTrue(rowText(0, R.id.status_text).startsWith("Streaming…"));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(rowText(0, R.id.status_text).startsWith("Paused"));
        click(R.id.next);
        assertEquals(EPISODE + "2.wav", audio.getCurrentItem().uri);
        // Next moves both the audio item and the bold marker to row 1.
        assertTrue(bold(1) && !bold(0));
        click(R.id.prev);
        assertEquals(EPISODE + "1.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // Stopping resets the shown position, so the status reads exactly "Stopped 0:00".
        assertEquals("Stopped 0:00", rowText(0, R.id.status_text));
        click(R.id.play);
        // The options menu's Stop does the same as the button, checked after play restarts the
        // track.
        choose(activity, optionsMenu(), "Stop");
        pump();
        assertTrue(audio.isStopped());
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStopsATrack() throws Exception {
        open();
        // Row 2 is the third episode, so the audio item becomes 3.wav.
        choose(activity, contextMenu(row(2)), "Stream");
        pump();
        assertEquals(EPISODE + "3.wav", audio.getCurrentItem().uri);
        assertTrue(rowText(2, R.id.status_text).startsWith("Streaming…"));
        // Advances the main looper by 2.1 s, so the position has passed two seconds and the paused
        // status reads "Paused 0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        choose(activity, contextMenu(row(2)), "Pause");
        pump();
        assertTrue(audio.isPaused());
        assertTrue(rowText(2, R.id.status_text).startsWith("Paused 0:02"));
        // Rewind needs no pump: the position and the row's status, now "Paused" with no time,
        // update at once.
        choose(activity, contextMenu(row(2)), "Rewind");
        assertEquals(0, audio.getPosition());
        assertEquals("Paused", rowText(2, R.id.status_text));
        choose(activity, contextMenu(row(2)), "Stop");
        pump();
        assertTrue(audio.isStopped());
        // Once a track is stopped its context menu no longer offers Stop.
        assertFalse(titles(contextMenu(row(2))).contains("Stop"));
    }

    @Test
    public void repeatMenuItemsAndTheRepeatButtonSetTheMode() {
        open();
        click(R.id.next);
        // A track must be playing so that audio.getPlaylist() holds a playlist whose repeat mode
        // can be read.
        click(R.id.play);
        choose(activity, optionsMenu(), "Repeat all tracks");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The chosen mode is kept in shared preferences as the enum's name under REPEAT_MODE.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        choose(activity, optionsMenu(), "Repeat off");
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and shows a toast for the
        // new mode.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void aCacheRefreshGoesOnWithItsServicesWhenTheScreenStopsMidRun() throws Exception {
        ActivityController<Podcast15103> controller = Robolectric.buildActivity(Podcast15103.class).setup();
        pump();
        // The task is built on the running activity and doInBackground is called on the test
        // thread, so no executor is involved.
        Podcast15103.CacheRefreshTask refresh = controller.get().new CacheRefreshTask();
        // Marks episode 1 as playing so the refresh has a track to move to STOPPED.
        cache.setStatus(EPISODE + "1.wav", CacheItem.CacheStatus.PLAYING);
        // Pauses and stops the screen at the cache's next status change, which falls inside the
        // refresh; the task must still return true and leave the track STOPPED.
        Podcast15102Test.onNextStatusChange(cache, () -> controller.pause().stop());
        assertTrue(refresh.doInBackground());
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(EPISODE + "1.wav"));
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayFromTheContextMenu() throws Exception {
        open();
        choose(activity, contextMenu(row(1)), "Download");
        pump();
        assertEquals("Downloaded", rowText(1, R.id.status_text));
        // The cache maps the uri to its local file; a non-empty file shows that the download wrote
        // data.
        final File file = new File(cache.getFilePath(EPISODE + "2.wav"));
        assertTrue(file.length() > 0);
        // The context menu for a downloaded track.
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), titles(contextMenu(row(1))));
        choose(activity, contextMenu(row(1)), "Delete download");
        // The delete finishes outside pump(), so the test waits until a toast appears before
        // checking it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertFalse(cache.isStored(EPISODE + "2.wav"));

        choose(activity, contextMenu(row(0)), "Download and play");
        pump();
        assertTrue(audio.isPlaying());
        // Download and play plays the new local file rather than streaming.
        assertTrue(audio.isPlayingLocal());
        assertEquals(EPISODE + "1.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void cancelDownloadStopsItAndErrorsShow() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back when the uri is built.
        HttpServer slowHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowHost.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 20000 bytes but sends 10000, signals requested, and holds the rest for up
            // to 5 s until release, keeping the download mid-transfer.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                requested.countDown();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        slowHost.start();
        String slow = "http://127.0.0.1:" + slowHost.getAddress().getPort() + "/slow.wav";
        // The second uri is a path the feed host does not serve, which the download reports as a
        // 404.
        String[] files = {slow, "http://localhost:47632/audio/missing.wav"};
        // Saved under the file name the screen loads, so open() shows these two tracks instead of
        // the feed's.
        Playlist mine = new Playlist.Builder("Podcast15103/podcast_playlist_2", null)
                .addTracks(files, new String[]{"Slow", "Missing"}, files, new String[]{"file", "file"}).build();
        mine.getItem(1).year = "Sun, 24 Mar 2021 08:30:00 +0000"; // a Wednesday
        new Playlist.PlaylistLoader(mine).save(app, "Podcast15103_playlist.json");
        try {
            open();
            choose(activity, contextMenu(row(1)), "Download");
            pump();
            assertEquals("Error", rowText(1, R.id.status_text));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
            // A pubDate naming the wrong weekday is read by its day, month and year.
            choose(activity, contextMenu(row(1)), "Share");
            assertEquals("Listening to Missing (Mar 24, 2021) " + files[1], sharedText());

            choose(activity, contextMenu(row(0)), "Download");
            // Download only queues a FileDownloader intent; the test runs that service itself on a
            // worker thread so it can be cancelled mid-transfer.
            final Intent download = shadowOf(app).getNextStartedService();
            final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
            Thread worker = new Thread(() -> handle(downloader, download));
            worker.start();
            // Waits until the host has sent the first half, so the row can show "Downloading…".
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            waitFor(() -> rowText(0, R.id.status_text).equals("Downloading…"));
            choose(activity, contextMenu(row(0)), "Cancel download");
            // Delivers the cancel intent to the same service instance with start id 2 while the
            // worker is still blocked on the host.
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            release.countDown();
            // Releasing the host lets the transfer return; join waits up to 5 s for the worker to
            // end.
            worker.join(5000);
            waitFor(() -> rowText(0, R.id.status_text).equals("Cancelled"));
            assertEquals("Cancelled", rowText(0, R.id.status_text));
            // A cancelled download leaves nothing stored for the uri.
            assertFalse(cache.isStored(slow));
        } finally {
            // Counted down again so a failed assert cannot leave the handler waiting; stop(0)
            // closes the server at once.
            release.countDown();
            slowHost.stop(0);
        }
    }

    @Test
    public void shareFromTheOptionsAndTheContextMenuSendsTheBuiltText() throws Exception {
        open();
        choose(activity, optionsMenu(), "Share");
        // With no track current, options Share names the podcast only.
        assertEquals("Listening to Podcast 15103", sharedText());
        choose(activity, contextMenu(row(1)), "Share");
        // The expected date is built with the same DateUtils flags, so it follows the test locale
        // rather than a fixed string.
        String date = DateUtils.formatDateTime(app, DateParser.parse("Tue, 02 Jun 2020 10:00:00 +0000").getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        assertEquals("Listening to Episode 2 (Stand-in host 2, Stand-in podcast 2, " + date + ") " + EPISODE + "2.wav", sharedText());
        click(R.id.next);
        click(R.id.play);
        // Once a track is current, options Share gives its title and uri without the details in
        // parentheses.
        choose(activity, optionsMenu(), "Share");
        assertEquals("Listening to Episode 1 " + EPISODE + "1.wav", sharedText());
    }

    /**
     * Takes the next started activity, checks that it is a plain-text ACTION_SEND, and returns its
     * text; each call uses up one started intent.
     */
    private String sharedText() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowOpensItsEpisodeAndPreferencesOpensThePreferences() {
        open();
        row(2).performClick();
        // The episode screen starts only after two seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast15103_Episode.class.getName(), intent.getComponent().getClassName());
        // TRACK_INDEX carries the tapped row's position, and the manager's current playlist holds
        // the same track at that index.
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 3", Podcast15103_PlaylistManager.getCurrentPlaylist().getItem(2).title);
        choose(activity, optionsMenu(), "Preferences");
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
