/*
 * Tests for the Podcast15103 episode screen, mostly opened the way a user opens it. openEpisode
 * taps a list row and builds the episode activity from the intent the list started. Tests then use
 * text, click and menu to read fields, press buttons and pick options, and check the result
 * against the audio service, the cache and the screen's own text. menu rebuilds the options menu
 * on each call, so item visibility matches the current playback and download state.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The episode screen, opened from a row of the list screen. */
public class Podcast15103EpisodeTest extends Podcast15103BaseTest {
    /**
     * Set by openEpisode or by a test that builds the screen directly; text, click and menu all
     * act on it.
     */
    private Podcast15103_Episode episode;

    private Podcast15103_Episode openEpisode(int track) {
        Podcast15103 list = openList();
        row((RecyclerView) list.findViewById(R.id.recycler), track).performClick();
        // Advances the main looper 2 s so the activity start that the row tap posts has happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(list).getNextStartedActivity();
        episode = Robolectric.buildActivity(Podcast15103_Episode.class, intent).setup().get();
        pump();
        return episode;
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        episode.findViewById(id).performClick();
        pump();
    }

    private Menu menu() {
        // Invalidating and idling rebuilds the menu, so it reflects the state after the last
        // action.
        episode.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(episode).getOptionsMenu();
    }

    @Test
    public void showsTheEpisodeThenPlaysPausesAndSeeksIt() {
        openEpisode(0);
        assertEquals("Episode 1", text(R.id.title_text));
        assertEquals("1 of 4", text(R.id.track_text));
        // The date is shown relative to now, so the expected text is built the same way from the
        // feed's date.
        assertEquals(DateUtils.getRelativeTimeSpanString(DateParser.parse("Mon, 01 Jun 2020 10:00:00 +0000").getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(),
                text(R.id.date_text));
        assertTrue(text(R.id.description_text).contains("Episode 1 of the stand-in podcast 2."));
        assertEquals("0:01", text(R.id.time_total));

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE + "1.wav", audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The seek bar's maximum is the 5000 ms duration set in startServices.
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audio.getPosition());
        // Seeking also stores the new position as the track's progress in the cache.
        assertEquals(2000, cache.getProgress(EPISODE + "1.wav"));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void aLocalTrackPlaysBeforeTheCacheServiceIsConnected() {
        // The cache bind never connects, so playing has to work without the cache service.
        shadowOf(app).declareActionUnbindable(P + "AudioCache.action.START");
        Podcast15103_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Podcast15103/podcast_playlist_2", null).addTracks(
                new String[]{app.getFilesDir() + "/local.wav"}, new String[]{"Local"}, new String[]{""}, new String[]{"local"}).build());
        // Built directly with TRACK_INDEX 0, so the screen shows the one local track.
        episode = Robolectric.buildActivity(Podcast15103_Episode.class, new Intent().putExtra("TRACK_INDEX", 0)).setup().get();
        click(R.id.play);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void withTheDownloadPlayModeThePlayButtonDownloadsFirst() {
        // The DOWNLOAD play mode makes Play fetch the file and leave the track unplayed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PodcastPreferencesFragment.PLAY_MODE_PREFERENCE, "DOWNLOAD").commit();
        openEpisode(1);
        click(R.id.play);
        assertFalse(audio.isPlaying());
        assertTrue(cache.isStored(EPISODE + "2.wav"));
        assertEquals("Downloaded", text(R.id.status_text));
    }

    @Test
    public void aDownloadEndingWhileAnotherTrackPlaysKeepsItsOwnResumePosition() {
        openEpisode(0);
        click(R.id.play);
        // Episode 1 is left at 3000 ms while the screen switches to Episode 2 and downloads it.
        audio.seekTo(3000);
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
        choose(episode, menu(), "Download");
        pump();
        assertEquals("Downloaded", text(R.id.status_text));
        // The downloaded track gets no progress (-1) rather than the 3000 ms of the track that is
        // playing.
        assertEquals(-1, cache.getProgress(EPISODE + "2.wav"));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackDownloadsDeletesRewindsStopsAndShares() throws Exception {
        openEpisode(0);
        click(R.id.play);
        // The screen moves to Episode 2 while Episode 1 keeps playing in the service.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertEquals("Episode 2", text(R.id.title_text));
        choose(episode, menu(), "Go to current track");
        assertEquals("Episode 1", text(R.id.title_text));

        // 1.5 s of main-looper time passes during playback before Rewind is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        choose(episode, menu(), "Rewind");
        assertEquals(0, audio.getPosition());
        choose(episode, menu(), "Stop");
        pump();
        assertTrue(audio.isStopped());

        choose(episode, menu(), "Download");
        pump();
        assertEquals("Downloaded", text(R.id.status_text));
        // Once stored, the menu hides Download.
        assertFalse(titles(menu()).contains("Download"));
        choose(episode, menu(), "Delete download");
        // The delete runs in the background; its toast shows that it has finished.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Deleted", text(R.id.status_text));
        assertFalse(cache.isStored(EPISODE + "1.wav"));

        choose(episode, menu(), "Share");
        Intent share = shadowOf(episode).getNextStartedActivity();
        // The share text carries the feed's date in the abbreviated form, so the expected text
        // formats it the same way.
        String date = DateUtils.formatDateTime(app, DateParser.parse("Mon, 01 Jun 2020 10:00:00 +0000").getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        assertEquals("Listening to Episode 1 (Stand-in podcast 2, Stand-in host 2, " + date + ") " + EPISODE + "1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
        choose(episode, menu(), "Preferences");
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }
}
