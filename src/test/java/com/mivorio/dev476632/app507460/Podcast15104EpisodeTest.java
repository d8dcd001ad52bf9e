/*
 * Tests the episode screen reached from Podcast15104's list. setUp serves the stub feed on
 * FeedHost.PORT and opens the list through a Podcast15104TestRig; tearDown stops the host and
 * closes the rig. tap() clicks a row, checks that nothing starts until a second of main-looper
 * time passes, then builds the episode activity from the started intent, so the text and menu
 * helpers, which read episode, need a tap first. The tests then check the shown fields, the play,
 * pause and seek controls, the options menu's effects on the rig's audio and cache, and download
 * status lines.
 */
package com.mivorio.dev476632.app507460;

import static com.mivorio.dev476632.app507460.Podcast15104TestRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The episode screen, reached by tapping a row of Podcast15104's list. */
@RunWith(RobolectricTestRunner.class)
public class Podcast15104EpisodeTest {
    /**
     * The second row's file, used as the cache key for progress, status and file path.
     */
    private static final String EPISODE_2 = HOST + "episode2.wav";
    private HttpServer feedHost;
    private Podcast15104TestRig rig;
    private Podcast15104 list;
    private Podcast15104_Episode episode;

    @Before
    public void setUp() throws Exception {
        feedHost = FeedHost.start(new File("stubs/feedhost"), FeedHost.PORT);
        rig = new Podcast15104TestRig();
        list = rig.open();
    }

    @After
    public void tearDown() throws Exception {
        feedHost.stop(0);
        Podcast15104TestRig.close();
    }

    /** Taps a row of the list; the episode screen opens once the interstitial closes. */
    private void tap(int row) {
        row((RecyclerView) list.findViewById(R.id.recycler), row).performClick();
        rig.idle();
        // Idling alone starts no activity while the delay is pending.
        assertNull(shadowOf(list).getNextStartedActivity());
        // One more second of clock lets the delayed start go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Built from the started intent, so the episode screen gets the tapped row's track.
        episode = Robolectric.buildActivity(Podcast15104_Episode.class, intent).setup().get();
        rig.pump();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    /**
     * Goes through the episode's options handler, then pumps so the service intents it starts are
     * handled.
     */
    private void menu(int id) {
        shadowOf(episode).clickMenuItem(id);
        rig.pump();
    }

    @Test
    public void showsTheEpisodePlaysPausesAndSeeks() {
        tap(1);
        assertEquals("Episode 2", text(R.id.title_text));
        // Row 1 is shown 1-based, out of the four tracks.
        assertEquals("2 of 4", text(R.id.track_text));
        assertEquals("Jun 2, 2020", text(R.id.date_text));
        assertEquals("Episode 2 of the stand-in podcast 3.", text(R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        rig.pump();
        assertEquals(1, rig.audio.get().currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, rig.audio.get().getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Reports a user drag (fromUser true) to 2500 ms; the position reaches both the audio
        // service and the cache's saved progress, and the clock shows 0:02 with the half second
        // dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        rig.idle();
        assertEquals(2500, rig.audio.get().getPosition());
        assertEquals(2500, rig.cache.get().getProgress(EPISODE_2));
        assertEquals("0:02", text(R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        rig.pump();
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.get().getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackRewindsStopsSharesAndOpensPreferences() {
        // Making episode 1 current before tapping row 1 leaves the screen on a different track,
        // which goto_current_track then switches to.
        list.findViewById(R.id.next).performClick();
        rig.pump();
        tap(1);
        menu(R.id.goto_current_track);
        assertEquals("Episode 1", text(R.id.title_text));

        // Moves the position off zero so that rewind has a visible effect.
        rig.audio.get().seekTo(3000);
        menu(R.id.rewind);
        assertEquals(0, rig.audio.get().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.get().getState());

        menu(R.id.share);
        Intent send = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Episode 1 (Stand-in host 3, Stand-in podcast 3, Jun 1, 2020) "
                + HOST + "episode1.wav", send.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadCancelAndDeleteFromTheOptionsMenu() throws Exception {
        tap(1);
        // Without a pump both intents stay queued in order: the download first, then the cancel.
        shadowOf(episode).clickMenuItem(R.id.download);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        Intent download = shadowOf(rig.app).getNextStartedService();
        Intent cancel = shadowOf(rig.app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_2, cancel.getStringExtra(P + "extra.FROM_URI"));

        // The download was still queued, not running, so it goes on.
        handle(Robolectric.buildService(FileDownloader.class, download).create().get(), download);
        rig.pump();
        assertEquals("Downloaded", text(R.id.status_text));
        String path = rig.cache.get().getFilePath(EPISODE_2);
        assertTrue(new File(path).exists());

        menu(R.id.delete);
        // The delete runs off the main thread, so the test polls up to 100 × 20 ms (2 s), idling
        // the looper each time, then idles once more to deliver the status.
        for (int i = 0; i < 100 && new File(path).exists(); i++) {
            Thread.sleep(20);
            rig.idle();
        }
        rig.idle();
        assertFalse(new File(path).exists());
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadThatFailsShowsItsError() {
        tap(1);
        // Stopped after the screen is open, so only the download fails.
        feedHost.stop(0);
        menu(R.id.download);
        assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Error: "));
    }

    @Test
    public void aDownloadEndingWhileAnotherTrackPlaysKeepsItsOwnResumePosition() {
        list.findViewById(R.id.next).performClick();
        rig.pump();
        // Episode 1 plays at 3000 ms while episode 2 downloads; the download's progress stays -1
        // instead of taking the playing track's position.
        rig.audio.get().seekTo(3000);
        tap(1);
        menu(R.id.download);
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(-1, rig.cache.get().getProgress(EPISODE_2));
    }
}
