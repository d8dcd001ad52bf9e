/*
 * Shows the podcast settings screen by placing PodcastPreferencesFragment into the layout's
 * content container, with a toolbar as the action bar and an up button that closes the activity. A
 * static helper reads the default play mode from the default SharedPreferences for use elsewhere.
 */
package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity that hosts the podcast preferences fragment.
 */
public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Falls back to STREAM when no value is stored; valueOf throws if the stored string is not a
	 * PlayerType name.
	 */
	public static PlayerType getDefaultPlayMode(Context context) {
		PlayerType type = PlayerType.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			type = PlayerType.valueOf(prefs.getString(PodcastPreferencesFragment.PLAY_MODE_PREFERENCE,
					PlayerType.STREAM.name())); //Force stream as default if nothing set!
		}
		return type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		//Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		// The layout may lack a toolbar, in which case whatever action bar the theme supplies is
		// styled below.
		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (this.toolbar != null) {
			this.setSupportActionBar(this.toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			//Styling
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// finish() returns to the activity underneath; the item is still passed to super
		// afterwards.
		if (id == android.R.id.home) { //Go back to the previous activity when the home button is pressed
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Tells AdHelper each time this activity stops.
		AdHelper.onActivityStopped(this);
	}
}
