/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart binds the playback service and the cache service and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so any code that uses a service must cope with audioService or
 * audioCache being null. showTrack fills the screen for trackIndex, and the play, pause, menu and
 * context-menu handlers act on that index by sending intents to the services or calling them
 * directly. Broadcasts about playback state, position and download progress are checked against
 * the shown track's file URI before they update the status text, seek bar, download bar and menu
 * items.
 */
package com.mivorio.dev476632.app507460;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast15103_Episode extends MivorioActivity {
	/**
	 * Shared by all instances. When false, the context menu does not add the download and
	 * download-and-play entries, and the options menu hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One checker shared by all instances; shouldShowAds asks it with the key "none".
	 */
	private static MivorioActivity.AdChecker adChecker = new MivorioActivity.AdChecker();

	/**
	 * Looked up once in onCreate while it is still -1; showTrack passes it to AppUtils.getAppName.
	 */
	int themeId = -1;

	/**
	 * Index into playlist of the episode on screen, where -1 means none is chosen. It is saved
	 * under "Track" in onSaveInstanceState. Most handlers compare it with the service's
	 * currentTrackIndex to decide whether the shown episode is the one the service holds.
	 */
	private int trackIndex = -1; // current track

	/**
	 * Set by applyHeaderColors, and only when a title colour other than -1 is passed.
	 */
	private int headerColor;
	/**
	 * Read in onCreateOptionsMenu to decide whether the share item is pinned to the action bar or
	 * removed.
	 */
	private boolean showShare = true;

	private LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is
	 * inflated, so every visibility update checks them first.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Mode used by the play button and the plain play context entry. onStart replaces it with the
	 * preference value each time. Only STREAM lets a remote episode that is not stored start
	 * without downloading first.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Playlist shown here. It comes from Podcast15103_PlaylistManager in onStart or onNewIntent,
	 * and onServiceConnected may replace it with the service's own playlist.
	 */
	private Playlist playlist;
	/**
	 * Bound playback service; null before onServiceConnected, after a disconnect and after onStop.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private boolean serviceConnecting; // true if a connection attempt is in
										// progress

	private AudioCacheService audioCache;
	/**
	 * Kept like the playback pair: cacheConnecting blocks a second bind until cacheConnection sets
	 * cacheBound, and onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheConnecting;

	private final Handler uiHandler = new Handler(); // used for updates on the
														// UI

	// toggles the current time text on and off while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the time label between visible and invisible. blinkVisible holds the
		// visibility that the next tick applies.
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Colour applied to the play and pause icons and to the time, status, track and date texts.
	 * applyThemeColor replaces it; when no toolbar theme attribute resolves, the value already
	 * held stays.
	 */
	private int textColor = 0xdfffffff; 
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Shared listener instances. updatePlayPauseButtons switches which one the buttons container
	 * uses, depending on whether the track is playing.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	
	@Override
	protected final void applyHeaderColors(final int title, final int text) {
		// A title colour of -1 leaves the header and controls backgrounds unchanged. The text
		// colour is always passed on to applyThemeColor, which handles its own -1 case.
		if (title != -1) {
			headerColor = title;

			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null)
				playerLayout.setBackgroundColor(headerColor);
			
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(headerColor);
		}
		applyThemeColor(text);
	}

	private void applyThemeColor(final int text) {
		int color = text;
		
		// -1 means take the text colour of the toolbar theme. An attribute that resolves to 0
		// means there is no such theme, and textColor then keeps its current value.
		if (color == -1) {
			final int themeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttr));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		// Every lookup is null-checked, so a layout without one of these ids is skipped instead of
		// failing.
		ImageView p = (ImageView) findViewById(R.id.play);
		if (p != null)
			p.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		p = (ImageView) findViewById(R.id.pause);
		if (p != null)
			p.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		TextView t = (TextView) findViewById(R.id.time_current);
		if (t != null)
			t.setTextColor(textColor);

		t = (TextView) findViewById(R.id.status_text);
		if (t != null)
			t.setTextColor(textColor);

		t = (TextView) findViewById(R.id.time_total);
		if (t != null)
			t.setTextColor(textColor);
		
		t = (TextView) findViewById(R.id.track_text);
		if (t != null)
			t.setTextColor(textColor);

		t = (TextView) findViewById(R.id.date_text);
		if (t != null)
			t.setTextColor(textColor);
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast15103_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adChecker.isAdEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// Loads the banner into the content ad container again after the base class refresh.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		
		// Ids 11 to 19 are the context-menu entries that onCreateContextMenu adds through
		// addMenuItem. Each handled case returns true so the base class does not handle it as
		// well.
		switch (item.getItemId()) {
		case 15: // play
			// Plays in playMode. With a non-stream default, a remote episode that is not stored is
			// downloaded instead of streamed (see startPlayback).
			startPlayback(playMode);
			getString(R.string.Podcast15103_activity_title);
			return true;

		case 14: // stream
			// Forces the stream path of startPlayback, whatever the preference says.
			startPlayback(PlayerType.STREAM);
			getString(R.string.Podcast15103_activity_title);
			return true;

		case 16: // pause
			// Pause is sent only when the service is on this exact track, so pausing from another
			// episode's screen does nothing.
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;
			
		case 17: // stop
			// Stop is sent to the service as an intent, and only when the service holds this
			// playlist.
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev476632.app507460.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case 18: // rewind
			// isPlaylistActive ensures audioService is non-null before seekTo. The stored progress
			// is reset for the playlist's current item, but the seek bar is zeroed only when that
			// item is the shown track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					final AudioItem track = playlist.getCurrentItem();
					if (track != null)
						audioCache.setProgress(track.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case 11: // download and play
			if (playlist != null) {
				// Builds a pending intent that starts playback of this track after the download
				// finishes. When the cache is not bound, the same request goes to the cache
				// service as a DOWNLOAD intent with the autoplay extras.
				final AudioItem originalTrack = playlist.getItem(trackIndex);
				if (originalTrack != null) {
					// A new id is drawn for each request and passed to createPlayPendingIntent.
					final int notificationId = IdGenerator.nextId();
					final PendingIntent playIntent = Podcast15103
							.createPlayPendingIntent(this, playlist, trackIndex,
									originalTrack.title, notificationId);
					if (audioCache != null) {
						audioCache.downloadFile(getCurrentFileUri(), false,
								true, playIntent);
					} else {
						intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI",
								getCurrentFileUri());
						intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT",
								playIntent);
						startService(intent);
					}
					getString(R.string.Podcast15103_activity_title);
				}
			}
			return true;

		case 12: // download
			// Plain download without autoplay. When the cache is not bound, a DOWNLOAD intent with
			// AUTOPLAY false is sent to the cache service instead.
			if (audioCache != null) {
				audioCache.requestDownload(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI",
						getCurrentFileUri());
				intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13: // cancel download
			// Cancelling needs the bound cache; without a binding the request is dropped.
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUri());
			}
			return true;

		case 19: // delete
			// Deletes through the bound cache, or sends a DELETE intent for the same URI when the
			// cache is not bound.
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI",
						getCurrentFileUri());
				startService(intent);
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained here because onStart registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast15103_activity_title);

		final ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			// With NO_ID, the inflated view keeps the id given in episode_controls instead of
			// taking one from the stub.
			controlsView.setLayoutResource(R.layout.episode_controls);
			controlsView.setInflatedId(View.NO_ID);

			if (controlsView.inflate() == null) {
				// If nothing is inflated, the stub is set to GONE so it takes no space.
				controlsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (themeId == -1)
			themeId = AppUtils.getThemeId(this, "com.mivorio.dev476632.app507460.Podcast15103");

		// restore state if this is a re-used activity
		if (savedInstanceState != null) {
			// The restored index makes onStart show the same episode after recreation, instead of
			// reading TRACK_INDEX from the launching intent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1)
					showTrack(trackIndex);
			}
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				final Intent i = getIntent();
				if (i != null) {
					int index = i.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast15103_PlaylistManager.getCurrentPlaylist();
					showTrack(index);
				}
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyThemeColor take the toolbar theme's text colour.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both the cache and a playlist, only the header title is set and the menu gets no
		// entries.
		if (audioCache != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			// A remote episode that is not stored gets the download, cancel, stream, pause and
			// stop entries. A stored or non-remote one gets play, and, when the service is bound,
			// pause and stop.
			boolean mayDownload = item != null && item.isRemote()
					&& !audioCache.isStored(getCurrentFileUri());

			if (mayDownload) {
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				// streaming is offered only while the file is not in use or stored
				final CacheItem.CacheStatus status = audioCache.getStatus(getCurrentFileUri());
				// For example, a file whose status is DOWNLOADED or PAUSED gets no stream entry,
				// while NONE or CANCELLED does.
				boolean canStream = status != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED;
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// Pause needs the service to be actively playing this track; stop also accepts a
				// paused track.
				if (isPlayingCurrentTrack() && audioService != null
						&& audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && audioService != null
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					// With no service bound, isPlayingCurrentTrack is false, so only the play
					// entry is added.
					if (!isPlayingCurrentTrack()
							|| (audioService != null && !audioService
									.isPlaying()))
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
				} else {
					// Play is offered unless the service is on this track and playing it.
					if (!isPlayingCurrentTrack()
							|| (audioService != null && !audioService
									.isPlaying()))
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);

					if (isPlayingCurrentTrack() && audioService != null
							&& audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && audioService != null
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only after the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete depends only on whether the file is stored, whichever branch ran above.
			if (audioCache.isStored(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	private static void addMenuItem(final ContextMenu menu, final int id, final int stringId) {
		// Ids already present are skipped, so repeated calls do not duplicate an entry. New items
		// use group NONE and order 0.
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, 0, stringId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Kept in fields so onPrepareOptionsMenu, updateMenuItems and updateGoToItem can change
		// their visibility later.
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// With sharing off, the share item is removed from the inflated menu entirely.
			menu.removeItem(R.id.share);
		}
		return super.onCreateCommonOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			// setIntent keeps getIntent in step with this new intent. The playlist is replaced
			// only when the manager has one, and an index of -1 leaves the shown track unchanged.
			setIntent(intent);
			Playlist currentPlaylist = Podcast15103_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {
	
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current index. -1 means nothing is current, and a toast
				// says so.
				int index = playlist.getCurrentIndex();
				if (index != -1)
					showTrack(index);
				else
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.download:
			if (audioCache != null) {
				// Same download request as context entry 12, with the same intent fallback when
				// the cache is not bound.
				audioCache.requestDownload(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI",
						getCurrentFileUri());
				intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentFileUri());
			}
			return true;

		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI",
						getCurrentFileUri());
				startService(intent);
			}
			return true;

		case R.id.rewind:
			if (isPlaylistActive()) {
				// Same as context entry 18: the service seeks to 0, stored progress is reset for
				// the current item, and the UI is zeroed only for the playing track.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					final AudioItem track = playlist.getCurrentItem();
					if (track != null)
						audioCache.setProgress(track.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev476632.app507460.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.share:

			// Without a playlist, the shared text is built from the activity title.
			String title = getTitle().toString();
			String description = "";

			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					description = track.title;
					String author = track.album;
					String artist = track.artist;
					String date = track.year;

					// Metadata goes in parentheses after the episode title in this order: album,
					// then artist, then the parsed date, separated by commas, with missing parts
					// left out. For example, album "Show" and artist "Host" with no date give
					// "Title (Show, Host)". A space and the track URI follow.
					boolean hasAuthor = (author != null) && (author.length() > 0);
					boolean hasArtist = (artist != null) && (artist.length() > 0);
					boolean hasDate = (date != null) && (date.length() > 0);
					boolean hasMeta = hasAuthor || hasArtist || hasDate;

					if (hasMeta) {
						Date d;
						description += " (";
						if (hasAuthor) {
							description += author;
							if (hasArtist)
								description += ", " + artist;
							if (hasDate) {
								// A date that DateParser cannot parse is left out of the text.
								d = DateParser.parse(date);
								if (d != null)
									description += ", "
											+ DateUtils
													.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_ABBREV_ALL
																	| DateUtils.FORMAT_SHOW_DATE);
							}
						} else if (hasArtist) {
							description += artist;
							if (hasDate) {
								d = DateParser.parse(date);
								if (d != null)
									description += ", "
											+ DateUtils
													.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_ABBREV_ALL
																	| DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (hasDate) {
							d = DateParser.parse(date);
							if (d != null)
								description += DateUtils.formatDateTime(this,
										d.getTime(),
										DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
						}
						description += ")";
					}

					// add the song's URL
					description += " " + track.uri;
				}
				title = description;
			}

			// Sent as a plain-text ACTION_SEND and wrapped in the listening_to string.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));
			startActivity(intent);

			return true;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (goToCurrentItem != null) {
			// Go-to-current appears only when the service holds a matching playlist and its
			// current index exists and differs from the shown track.
			if (playlist != null && audioService != null) {
				boolean playlistsSame = playlist.matches(audioService
						.getPlaylist());
				int index = playlist.getCurrentIndex();
				goToCurrentItem
						.setVisible(playlistsSame && (index != -1)
								&& (index != trackIndex));
			} else {
				goToCurrentItem.setVisible(false);
			}
		}

		// Download and cancel need a remote file that is not stored; delete needs a stored one.
		// Here cancel covers both QUEUED and DOWNLOADING.
		if (downloadEnabled && audioCache != null && playlist != null) {
			final String fileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean mayDownload = item != null && item.isRemote()
					&& !audioCache.isStored(fileUri);
			if (downloadItem != null)
				downloadItem.setVisible(mayDownload && canDownload(fileUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem
						.setVisible(mayDownload && isQueuedOrDownloading(fileUri));
			if (deleteItem != null)
				deleteItem.setVisible(audioCache.isStored(getCurrentFileUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is fetched only while none is held, so later starts keep the instance
		// already there.
		if (playlist == null)
			playlist = Podcast15103_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			int index = -1;

			// An index that was restored or already shown takes priority over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				final Intent i = getIntent();
				if (i != null) {
					index = i.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}

		// Read on every start, so a change made in the preferences screen applies when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceConnecting) {
			serviceConnecting = true; // prevent asking to bind while already
										// binding
			Intent playIntent = new Intent("com.mivorio.dev476632.app507460.audio.action.START", null,
					getApplicationContext(), AudioService.class);

			// bind to audio playback service
			playIntent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);

			// BIND_AUTO_CREATE creates the service if needed; the result arrives in
			// audioConnection.
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true; // prevent asking to bind while already
									// binding
			final Intent cacheIntent = new Intent(
					"com.mivorio.dev476632.app507460.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			// bind to the audio cache service
			startService(cacheIntent);
			// The cache service is also started, so it keeps running apart from this binding.
			// BIND_IMPORTANT raises the priority of the bound service.
			bindService(cacheIntent, cacheConnection, BIND_IMPORTANT
					| BIND_AUTO_CREATE);
		} else if (cacheBound && audioCache != null) {
			// Already bound from an earlier start: the shared cache file is selected again and
			// this podcast's cache is preloaded, as cacheConnection does on a new connection.
			audioCache.selectCache("audio_cache.dat");
			audioCache.preload("Podcast15103_cache.dat");
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, so the next start registers it again.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev476632.app507460.broadcast.ERROR");
			audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if (downloadReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter(
					"com.mivorio.dev476632.app507460.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED");
			cacheFilter
					.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter
					.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Fills the seek bar from the service if it is bound and on this track, or else from the
		// cached progress.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving happens before unbinding because it uses the audioCache reference that the unbind
		// block then clears.
		AudioCacheService.requestSave(this, audioCache);

		// unbind from audio and cache services
		if (serviceBound || serviceConnecting) {
			// Unbinding also covers a connection still in progress, since bindService was already
			// called.
			unbindService(audioConnection);
			serviceBound = false;
			serviceConnecting = false;
			audioService = null;
		}
		
		if (cacheBound || cacheConnecting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			audioCache = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these references makes progressUpdater stop at its null check. Both views are
		// looked up again when next needed.
		statusText = null;
		seekBar = null;
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference. An empty reference returns
			// early, leaving serviceBound false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			// The seek bar is refreshed before the playlists are reconciled, using whatever
			// playlist is held at this point.
			updateSeekBar();
			if (playlist != null) {
				Playlist p = audioService.getPlaylist();
				// When the service already holds a non-empty playlist, a matching one replaces
				// ours so both share one instance. A different one is overridden only when its
				// state is not Preparing, Playing or Paused. A missing or empty service playlist
				// is always replaced.
				if ((p != null) && (p.size() != 0)) {
					// check to see if the new playlist is the same or different from
					// saved playlist
					if (playlist.matches(p)) {
						playlist = p;
					} else {
						// check service state and if nothing is playing then use the
						// new playlist
						boolean isRunning = (p.state == AudioService.PlaybackState.Preparing)
								|| (p.state == AudioService.PlaybackState.Playing) || (p.state == AudioService.PlaybackState.Paused);
						if (!isRunning) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu now that go-to and download visibility can be worked
				// out.
				supportInvalidateOptionsMenu();

				// start blinking if this track is selected but paused
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentTrack = playlist.getCurrentItem();
					// Blinking starts only when the service's current item is this very track, not
					// just one at the same index.
					if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}

			} else {
				Playlist p = audioService.getPlaylist();
				// With no playlist of its own, the screen takes the service's playlist if it
				// carries player type 2 and names this activity class, either as its episode
				// activity or through its owner name. It then shows that playlist's current track.
				if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
					final String currentActivity = getClass().getName();
					if (currentActivity.equals(p.episodeActivity) || currentActivity.contains(p.ownerName)) {
						playlist = p;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCache != null) {
				// Selects the shared cache file and then preloads this podcast's cache, the same
				// as a repeated onStart does.
				audioCache
						.selectCache("audio_cache.dat");
				audioCache.preload("Podcast15103_cache.dat");
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						updateCacheStatus(track.uri);
						
						// Cached progress is applied only when the player does not hold this
						// track, because otherwise the player's own position drives the seek bar.
						boolean isCurrentTrackLoaded = audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (!isCurrentTrackLoaded)
							updateProgressFromCache(track.uri);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};

	// Receivers
	
	private AudioServiceReceiver audioReceiver;
	/**
	 * Reacts to playback-service broadcasts. Most branches first check that the broadcast concerns
	 * the shown track, either by player type and index or by file URI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
						.getStringExtra("com.mivorio.dev476632.app507460.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 0);
				final AudioItem currentPlaying = intent
						.getParcelableExtra("com.mivorio.dev476632.app507460.extra.CURRENT_ITEM");

				// The state is applied only for player type 2, when the shown track is the
				// playlist's current item and matches the broadcast item. Any other state change
				// means this screen's track is not playing, so its controls are reset.
				if (playerType == 2 && playlist != null && currentPlaying != null
						&& playlist.getCurrentIndex() == trackIndex && currentPlaying.isSameAs(playlist.getCurrentItem())) {
					applyPlaybackState(AudioService.PlaybackState.valueOf(state));
					
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGoToItem();
					
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED".equals(action)) {
				final String fileUri = intent
						.getStringExtra("com.mivorio.dev476632.app507460.extra.FILE");
				// Positions are also written to the cache, so a later visit can resume from there.
				if (isCurrentTrack(fileUri)) {
					final int position = intent.getIntExtra(
							"com.mivorio.dev476632.app507460.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCache != null) {
						audioCache.setProgress(fileUri, position);
					}
				}
			} else if ("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now-playing text is not shown on this screen
			} else if ("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track; an unchanged index leaves the screen as it
				// is.
				final int index = intent.getIntExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", -1);
				if (index != trackIndex)
					showTrack(index);
			} else if ("com.mivorio.dev476632.app507460.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache-service broadcasts. Except for LOADED, each one is matched to the shown
	 * track by comparing its URI extra with getCurrentFileUri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
				// Only loads of the shared cache file or this podcast's cache file refresh the
				// menu.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15103_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				final String fileUri = intent
						.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				// Broadcasts with a null or empty URI are ignored, so they never match a track
				// that has no URI.
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri()))
						updateMenuItems();
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				final String fileUri = intent
						.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
						// Records DOWNLOADED in the cache, together with the player position when
						// this track is playing (see saveCacheProgress).
						saveCacheProgress(fileUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED".equals(action)) {
				final String fileUri = intent
						.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						// The deleted notice stays for 4.5 seconds. After that the status returns
						// to the player's live state, or to the cache status when nothing plays,
						// and the menu is refreshed.
						setStatusMessage(context
								.getString(R.string.status_deleted));
						if (uiHandler != null) {
							uiHandler.postDelayed(new Runnable() {
								public void run() {
									// did playback resume?
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.CacheStatus.PAUSED);
										} else {
											if (audioCache != null)
												updateStatusText(audioCache
														.getStatus(getCurrentFileUri()));
										}
									} else {
										if (audioCache != null)
											updateStatusText(audioCache
													.getStatus(getCurrentFileUri()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(
								Podcast15103_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				final String fileUri = intent
						.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						updateStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}

			} else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR".equals(action)) {
				final String fileUri = intent
						.getStringExtra("com.mivorio.dev476632.app507460.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						final String message = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							updateStatusText(CacheItem.CacheStatus.ERROR);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						final String status = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.STATUS");
						if (status != null) {
							// The STATUS extra names a CacheStatus constant and is converted with
							// valueOf.
							CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(status);
							updateStatusText(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to downloader broadcasts about the shown file: progress, cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent
					.getAction();

			if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileUri = intent
						.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						final long progress = intent.getLongExtra("com.mivorio.dev476632.app507460.extra.PROGRESS_BYTES", 0L);
						final long total = intent.getLongExtra("com.mivorio.dev476632.app507460.extra.TOTAL_BYTES", 0L);
						// With a known total, the status shows "x of y" and the progress bar
						// advances. With a total of 0 only the byte count is shown, and the bar is
						// left as it is.
						if (total > 0) {
							final String text = TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(text);
							updateDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
						} else {
							final String text = TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(text);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						updateStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}

			} else if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						final String message = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, message));
						else
							updateStatusText(CacheItem.CacheStatus.ERROR);
						
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	private void updateCacheStatus(final String fileUri) {
		// Without a bound cache the status text is left as it is.
		if (audioCache != null)
			updateStatusText(audioCache.getStatus(fileUri));
	}

	private void updateProgressFromCache(final String fileUri) {
		if (audioCache != null) {
			int cachedProgress = audioCache.getProgress(fileUri);
			// A stored position of 0 leaves the seek bar untouched.
			if (cachedProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(cachedProgress);
				setCurrentTime(TimeFormatter.formatTime(cachedProgress));
			}
		}
	}

	private void applyPlaybackState(final AudioService.PlaybackState state) {
		// Maps a service state to the controls. Playing starts the progress loop and prefers the
		// cache's own status. Paused blinks the time. Stopped zeroes the seek bar. Preparing shows
		// buffering for remote files that are not in the cache.
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
		
		// update the player's status
		if (state == AudioService.PlaybackState.Playing) {
			// playing
			updateSeekBar();
			stopBlink();
			final String fileUri = getCurrentFileUri();
			
			final CacheItem.CacheStatus statusToApply = resolveStatus(fileUri, CacheItem.CacheStatus.PLAYING);
			
			updateStatusText(statusToApply);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			
			updateStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();
			
			final String fileUri = getCurrentFileUri();
			CacheItem.CacheStatus statusToApply = resolveStatus(fileUri, CacheItem.CacheStatus.STOPPED);
			updateStatusText(statusToApply);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				final AudioItem currentTrack = playlist.getItem(trackIndex);
				if (currentTrack != null && currentTrack.isRemote() && (audioCache == null || !audioCache.isStored(currentTrack.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private CacheItem.CacheStatus resolveStatus(String fileUri, CacheItem.CacheStatus state) {
		// The cache's own status takes precedence over the given state unless it is NONE. For
		// example, PLAYING on a file cached as DOWNLOADED shows DOWNLOADED's label. Without a
		// cache the given state is returned unchanged.
		CacheItem.CacheStatus statusToApply = state;
		final CacheItem.CacheStatus cachedStatus;
		if (audioCache != null)
			cachedStatus = audioCache.getStatus(fileUri);
		else
			cachedStatus = CacheItem.CacheStatus.NONE;
		
		if (cachedStatus != CacheItem.CacheStatus.NONE)
			statusToApply = cachedStatus;
		return statusToApply;
	}

	/**
	 * While the service plays this track, its position is stored together with the status.
	 * Otherwise the -1 marker leaves the stored progress alone and only the status changes.
	 */
	private void saveCacheProgress(final String fileUri, final CacheItem.CacheStatus status) {
		if (fileUri != null && audioCache != null && playlist != null) {
			// isPlayingCurrentTrack implies audioService is non-null, so getPosition is called
			// only while bound.
			final int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
			if (progress != -1) {
				audioCache.setProgressStatus(fileUri, progress, status);
			} else {
				audioCache.setStatus(fileUri, status);
			}
		}
	}

	// UI Updates
	
	private Runnable progressUpdater = new Runnable() {
		// Polls the service once a second while it plays, and moves the seek bar only when the
		// service's track is the shown one. It stops rescheduling once playback pauses or stops,
		// or once onStop clears seekBar; updateSeekBar starts it again.
		public void run() {
			if (seekBar == null)
				return;

			if (audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrent = (playlist != null)
							&& playlist.matches(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;
					if (isCurrent) {
						// update UI for currently playing song
						final int currentPosition = audioService.getPosition();
						if (currentPosition > 0) {
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatTime(currentPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void startBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlink() {
		// The label is made visible again after stopping, so a blink never leaves it hidden.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows only one of play or pause, and sets the buttons container's click to match: while
	 * playing a click pauses, otherwise it plays.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows the episode at index and makes it the shown track. If the playlist has no item at that
	 * index, both the screen and trackIndex stay unchanged.
	 */
	private void showTrack(final int index) {
		if (playlist == null)
			return;

		final AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		this.trackIndex = index;

		final String title = item.title;
		final String description = item.description;
		
		String dateString = "";
		// A date that DateParser can read is shown relative to now in minute steps with
		// abbreviations; otherwise the raw text is shown. An empty value hides the date view.
		if (item.year != null && item.year.length() > 0) {
			final Date date = DateParser.parse(item.year);
			final Date now = new Date();

			if (date != null)
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateString = item.year;
		}

		TextView text = (TextView) findViewById(R.id.title_text);
		if (text != null)
			text.setText(title);

		text = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Track numbering starts at 1: index 0 in a playlist of 12 passes 1 and 12 to the
			// x_of_y string.
			String trackText = getString(R.string.x_of_y,
					trackIndex + 1, playlist.size());
			if (text != null) {
				text.setText(trackText);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (text != null)
				text.setVisibility(View.GONE);
		}

		text = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (text != null) {
				text.setText(dateString);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (text != null)
				text.setVisibility(View.GONE);
		}

		text = (TextView) findViewById(R.id.description_text);
		if (text != null)
			text.setText(description == null ? getString(R.string.no_description) : description);

		final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistText = (TextView) findViewById(R.id.artist_text);
		final String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// Status, download bar and stored position follow the new track. The download bar stays
		// visible only while this file is DOWNLOADING.
		updateCacheStatus(item.uri);
		if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		updateProgressFromCache(item.uri);

		// duration is in seconds, but the seek bar works in milliseconds: 95 s gives a maximum of
		// 95000. A duration of 0 or less leaves the total time and maximum as they were.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// Menus and play controls are refreshed last, after trackIndex has changed.
		updateGoToItem();
		updateMenuItems();
		syncPlaybackState();

		getString(R.string.Podcast15103_activity_title);
		new StringBuilder("Podcast (").append(AppUtils.getAppName(this, themeId)).append(")");
	}

	private boolean isCurrentTrack(String fileUri) {
		// A null or empty URI never matches, even if the shown track has no URI.
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
	}

	private CacheItem.CacheStatus getCacheState(String fileUri) {
		if (audioCache != null)
			return audioCache.getStatus(fileUri);
		return CacheItem.CacheStatus.NONE;
	}

	private void setStatusMessage(final String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	private String getCurrentFileUri() {
		// Returns the empty string when there is no playlist or no item at trackIndex. Receivers
		// then match nothing, because they drop empty URIs first.
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	private void syncPlaybackState() {
		// Does the same as applyPlaybackState, but reads the state from the service directly;
		// showTrack calls it after switching track.
		if (audioService == null) {
			return;
		}

		// update the main UI
		updatePlayPauseButtons(audioService.isPlaying());

		final AudioService.PlaybackState state = audioService.getState();
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			updateStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			updateStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();
			updateStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				final AudioItem currentTrack = playlist.getItem(trackIndex);
				if (currentTrack != null && currentTrack.isRemote() && (audioCache == null || !audioCache.isStored(currentTrack.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void pausePlayback() {
		// Acts only when the service is on this exact track. The cache records PAUSED for the
		// file, and then the service is told to pause through an intent.
		if (audioService != null && playlist != null && isPlayingCurrentTrack()) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private boolean isPlayingCurrentTrack() {
		// True only when the service holds a playlist that matches ours and its current index
		// equals the shown one.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private void updateGoToItem() {
		if (goToCurrentItem != null) {
			boolean oldVisible = goToCurrentItem.isVisible();
			// Visible while the service is bound, a track is shown, the playlists match and the
			// shown track is not the playlist's current one. The menu is rebuilt only when the
			// visibility actually changes.
			boolean newVisible = (audioService != null) && (trackIndex != -1)
					&& isPlaylistActive() && !isCurrentTrackSelected();

			if (oldVisible != newVisible) {
				goToCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}


	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrackSelected() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private void startPlayback(final PlayerType type) {
		// An invalid trackIndex does nothing. When bound, the playlist is handed to the service
		// first and tagged with player type 2, so the PLAY intent's TRACK_INDEX refers to it.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// hand this playlist to the audio service
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlayWhenReady(true);
			}

			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// if the track is cached or local then play it
				if (item.isAsset() || item.isLocalFile()) {
					// Local files and assets play at once from the seek-bar position, which is
					// also stored in the cache when the cache is bound.
					Intent i = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY",
							null, getApplicationContext(),
							AudioService.class);
					i.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);

					// Playback resumes from the seek bar position, which is also written to the
					// cache, when it is bound, so a later visit starts there too.
					final int seekPosition = getSeekPosition();
					i.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", seekPosition);

					if (audioCache != null)
						audioCache.setProgress(item.uri, seekPosition);
					updateStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioIntent(i);
				} else {
					if (item.type.isLiveStream() || !item.isRemote()) {
						// stream-only or non-downloadable tracks are not started here
					} else {
						// Remote episodes need the cache to find out whether they are stored;
						// without it a toast is shown and nothing plays.
						if (audioCache == null) {
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						} else {
							if (audioCache.isStored(item.uri)) {
								Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);

								final int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", seekPosition);
								
								audioCache.setProgress(item.uri, seekPosition);

								// Shows STREAMING only when the service is already on this file
								// and reports that it is streaming; otherwise it shows PLAYING.
								updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAudioIntent(intent);
							} else {
								// ONLY stream if the user selects STREAM
								if (type == PlayerType.STREAM) {
									Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);

									final int seekPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", seekPosition);
									
									audioCache.setProgress(item.uri, seekPosition);
									
									// The reverse for a file that is not stored: PLAYING only when
									// the service is on this file and plays it locally, otherwise
									// STREAMING.
									updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
									startAudioIntent(intent);
								} else {
									// Any other mode downloads first. The current seek position is
									// stored for the file, and a toast appears when the cache
									// refuses the request or external storage is not mounted.
									if (canDownload(item.uri)) {
										final String url = item.uri;
										if (url != null && url.length() > 0) {
											if (FileUtils.isExternalStorageMounted()) {
												audioCache.setProgress(item.uri, getSeekPosition());
												if (!audioCache.requestDownload(url, true)) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private int getSeekPosition() {
		// Current seek-bar position, or 0 when the bar is absent.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void startAudioIntent(Intent i) {
		// Started services keep running after unbinding. Binding with the same intent happens only
		// when not yet bound; otherwise the seek bar is refreshed at once.
		startService(i);
		if (!serviceBound) {
			serviceConnecting = true;
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private boolean canDownload(String fileUri) {
		// Downloading is possible unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
		// and never without a bound cache.
		if (audioCache == null)
			return false;
		final CacheItem.CacheStatus state = audioCache.getStatus(fileUri);
		return state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED
				&& state != CacheItem.CacheStatus.PLAYING; 
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCache == null)
			return false;
		final CacheItem.CacheStatus state = audioCache.getStatus(fileUri);
		return state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String fileUri) {
		// Narrower than isQueuedOrDownloading: a QUEUED file does not count.
		if (audioCache == null) 
			return false;
		return audioCache.getStatus(fileUri) == CacheItem.CacheStatus.DOWNLOADING;
	}

	private void updateMenuItems() {
		// Applies the visibility rules of onPrepareOptionsMenu, except that cancel shows only
		// while DOWNLOADING. The menu is invalidated once, and only if some item actually changed.
		boolean menuChanged = false;

		// Without a cache or a playlist, every download-related item is hidden.
		if (audioCache == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
		    	menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
		    	menuChanged = true;
			}
		} else {
			final String fileUri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote();
			boolean mayDownload = downloadable && !audioCache.isStored(fileUri);

			if (downloadItem != null) {
				final boolean oldVisible = downloadItem.isVisible();
				final boolean visible = mayDownload && canDownload(fileUri);
				if (oldVisible != visible) {
					downloadItem.setVisible(visible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean visible = mayDownload && isDownloading(fileUri);
				if (oldVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean visible = audioCache.isStored(getCurrentFileUri());
				if (oldVisible != visible) {
					deleteItem.setVisible(visible);
					menuChanged = true;
				}
			}
		}
		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	private void updateDownloadProgress(int progress, int total) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			// The bar shows while progress is below total; 100 of 100 hides it.
			downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		}
	}

	private void updateStatusText(CacheItem.CacheStatus state) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY clear the status text; any other state shows its label.
			if (state != CacheItem.CacheStatus.STOPPED && state != CacheItem.CacheStatus.READY)
				statusText.setText(state.getLabel(this));
			else
				statusText.setText(""); 
		} 
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Looks the seek bar up again on every call, since onStop clears the field. When the
		// service has this track prepared, the bar takes the service's duration and position, and
		// the once-a-second updater starts if it is playing. Otherwise the bar shows the cached
		// progress for the shown track, or 0.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean correctPlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
			boolean isCurrent = correctPlaylist && audioService.currentTrackIndex == trackIndex;

			if (audioService.isPrepared() && isCurrent) {
				seekBar.setMax(audioService.getDuration());

				final int currentPosition = audioService.getPosition();
				final String currentFormatted;
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					currentFormatted = TimeFormatter.formatTime(currentPosition);
				} else {
					seekBar.setProgress(0);
					currentFormatted = "0:00";
				}
				setCurrentTime(currentFormatted);

				final int duration = audioService.getDuration();
				final String durationFormatted = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
				setTotalTime(durationFormatted);
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

				if (audioCache != null && item!= null) {
					int cachedProgress = audioCache.getProgress(item.uri);
					final String currentFormatted; 
					if (cachedProgress > 0) {
						seekBar.setProgress(cachedProgress);
						currentFormatted = TimeFormatter.formatTime(cachedProgress);
					} else {
						seekBar.setProgress(0);
						currentFormatted = "0:00";
					}
					setCurrentTime(currentFormatted);
				} else {
					seekBar.setProgress(0);
				}
			}

			// handler
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean correctPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
						boolean isCurrent = correctPlaylist && audioService.currentTrackIndex == trackIndex;
						if (isCurrent) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCache != null)
							audioCache.setProgress(getCurrentFileUri(), progress);
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause shows only when the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			
			// A click plays in the preferred playMode, the same as context entry 15.
			startPlayback(playMode);
			
			getString(R.string.Podcast15103_activity_title);
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Pauses only when the service is on the shown track (see pausePlayback).
			pausePlayback();
		}
	}

}
