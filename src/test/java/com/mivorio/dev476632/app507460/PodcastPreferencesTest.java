/*
 * Checks under Robolectric that the play mode list on the preferences screen shows its chosen
 * entry as its summary, that PodcastPreferences.getDefaultPlayMode reads the stored choice, and
 * that Up finishes the screen. Each test builds its own activity with setup(), so the fragment and
 * action bar exist before any assertion.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void playModeChoiceShowsAsSummaryAndReachesGetDefaultPlayMode() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", activity.getSupportActionBar().getTitle());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference(PodcastPreferencesFragment.PLAY_MODE_PREFERENCE);
        // With no choice made yet, both the summary and getDefaultPlayMode show the stream
        // default.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // What the list dialog does with the entry the user picks.
        if (playMode.callChangeListener("DOWNLOAD")) {
            // The value is set only when the change listener accepts it, so a rejected change
            // would leave the summary at "Stream".
            playMode.setValue("DOWNLOAD");
        }
        // The summary shows the entry label for the stored value DOWNLOAD, not the raw value.
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
