/*
 * Builds the settings screen from two preference XML resources and keeps the play mode list's
 * summary showing its chosen entry. The summary is set on resume, and the fragment listens for
 * preference changes only while resumed, updating the summary of whichever ListPreference changed.
 */
package com.mivorio.dev476632.app507460;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * This fragment shows the podcast preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	/**
	 * Same key that PodcastPreferences.getDefaultPlayMode reads, so both use the same stored
	 * value.
	 */
	public final static String PLAY_MODE_PREFERENCE = "DEFAULT_PLAY_MODE";

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_prefs);
		addPreferencesFromResource(R.xml.one_signal_preferences);

		// Expects a ListPreference with this key in one of the two XML files; onResume
		// dereferences it.
		playModePreference = (ListPreference) findPreference(PLAY_MODE_PREFERENCE);
	}

	@Override
	public void onPause() {
		super.onPause();
		//Unregister listeners
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//Set summaries from current values
		playModePreference.setSummary(playModePreference.getEntry().toString());
		//Register listeners
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered in onResume and unregistered in onPause, so changes made while paused do not
		// update summaries.
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Keys that are not on this screen give null, which fails the instanceof check and is
		// ignored.
		Preference pref = findPreference(key);
		if ((pref instanceof ListPreference)) {
			ListPreference listPreference = (ListPreference) pref;
			pref.setSummary(listPreference.getEntry());
		}
	}
}
