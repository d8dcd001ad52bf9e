/*
 * Shows a single episode of a podcast playlist and lets the user play, pause, rewind, stream,
 * download, share or delete it. The activity works with two bound services: AudioService plays the
 * playlist, and AudioCacheService stores downloaded files and remembers a status and playback
 * position for each URI. onStart loads the shared playlist, binds both services and registers
 * three local broadcast receivers, and onStop undoes all of it. The connection callbacks, the
 * receivers and the menu handlers all share the playlist, trackIndex and service fields. They keep
 * the seek bar, status text, play/pause buttons and menu items in step with whatever the services
 * report for the track being shown.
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

import com.mivorio.dev476632.app507460.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Every view and menu update keys off trackIndex within playlist. getGroupName, getSharedPlaylist
 * and createPlayPendingIntent are protected and non-final, so a subclass can point the same screen
 * at another list, shared playlist and play intent.
 */
public class Podcast15104_Episode extends MivorioActivity {

	//region Private fields
	
	private static boolean cacheEnabled = true;
	/**
	 * Static, so all instances share one checker; shouldShowAds asks it with the key "none".
	 */
	private static MivorioActivity.AdChecker adChecker = new MivorioActivity.AdChecker();

	// Activity
	
	int	podcastIndex = -1;
	/**
	 * Index of the shown item in playlist, or -1 while none is shown. showTrack sets it only when
	 * the playlist has an item at that index, and onSaveInstanceState stores it under "Track".
	 * Most "is this our track" checks compare it with audioService.currentTrackIndex.
	 */
	private int trackIndex = -1;
	/**
	 * Either the shared playlist or, after onServiceConnected finds an isSamePlaylist match, the
	 * service's own instance, so that getCurrentIndex reads the same state the service updates.
	 */
	private Playlist playlist;
	/**
	 * True pins the share action to the toolbar with its icon; false removes the item from the
	 * options menu.
	 */
	private boolean shareEnabled = true;

	/**
	 * Starts as STREAM and is replaced in every onStart by the preference default. The play button
	 * and the context "play" entry use it, while the "stream" entry always passes STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created on the thread that constructs the activity. It is used only to restore the status
	 * text 4500 ms after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in onCreate. All three receivers are registered through it, so they only get broadcasts
	 * sent within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last primary color passed to applyHeaderColors; it stays 0 until a color other than -1
	 * arrives.
	 */
	private int headerColor;

	// Service and playback
	
	private AudioService audioService;
	/**
	 * Built in the constructor so it already exists when onStart or startAudioIntent binds with
	 * it.
	 */
	private ServiceConnection audioConnection;
	/**
	 * True only once onServiceConnected received a non-null service. It is cleared on disconnect
	 * and in onStop.
	 */
	private boolean serviceConnected;
	/**
	 * Set before bindService is called, so a second onStart or play tap before the callback does
	 * not bind twice. onStop unbinds when either this flag or serviceConnected is set, which also
	 * covers a bind still pending. onServiceDisconnected leaves it set, so no rebind happens until
	 * onStop clears it.
	 */
	private boolean audioBindRequested;
	/**
	 * Non-null exactly while registered: onStart creates and registers it only when it is null,
	 * and onStop unregisters it and clears the field. The next two receivers follow the same rule.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Null until cacheConnection delivers it and again after onStop, so every use checks it first
	 * and usually falls back to sending an intent.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private ServiceConnection cacheConnection;
	/**
	 * Set in onServiceConnected before the null check on the service, so a connection whose
	 * reference is gone still counts as connected and onStart will not bind again.
	 */
	private boolean cacheConnected;
	/**
	 * Same role as audioBindRequested, but for the cache service binding.
	 */
	private boolean cacheBindRequested;

	// UI
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Looked up lazily by showStatus and setStatusText. onStop clears it together with seekBar, so
	 * the next use looks both up again.
	 */
	private TextView statusText;
	private TextView currentTimeText;
	/**
	 * Drives the runnable built in the constructor, which makes the current time blink while
	 * playback of this track is paused.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Flipped on every blink tick, so the current-time text alternates between hidden and shown.
	 */
	private boolean blinkVisible;
	private TextView totalTimeText;
	private SeekBar seekBar;
	/**
	 * Looked up on first use; shown only while a download of the shown file is in progress.
	 */
	private ProgressBar downloadProgress;
	
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu exists.
	 * updateGotoItem and updateMenuItems therefore check each one before toggling it.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	/**
	 * Shown only when the cache service reports the shown file as stored.
	 */
	private MenuItem deleteItem;
	
	/**
	 * Default tint as an ARGB int. applyColorTheme keeps it when neither the caller nor the
	 * toolbar theme supplies a color.
	 */
	private int tintColor = 0xdfffffff;
	
	//endregion

	//region Constructors
	
	public Podcast15104_Episode() {
		// Builds the listeners, both service connections and the blink timer up front, so every
		// field they need exists before onCreate and onStart run.
		super();
		
		// The listener fields are declared further down without initializers, so they are filled
		// here before onCreate attaches them to the buttons.
		this.playClickListener = new PlayClickListener();
		this.pauseClickListener = new PauseClickListener();
		
		// Runs on each successful audio bind and reconciles which playlist the screen and the
		// service use.
		this.audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				//Get a reference to our service
				Podcast15104_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
				if(Podcast15104_Episode.this.audioService == null)
					return;
				Podcast15104_Episode.this.serviceConnected = true;
				// Positions can be read now, so the seek bar, time texts and play/pause buttons
				// are refreshed straight away.
				Podcast15104_Episode.this.updateSeekBar();
				
				if(Podcast15104_Episode.this.playlist != null) {
					// Use the service's playlist if it matches ours. Otherwise hand our
					// playlist over, unless the service is busy with its own.
					Playlist playlist = Podcast15104_Episode.this.audioService.getPlaylist();
					// Example: the service is playing another podcast's list in state Playing, so
					// our list is not handed over and this screen only displays the track.
					if(playlist != null && playlist.size() != 0) {
						if(Podcast15104_Episode.this.playlist.isSamePlaylist(playlist))
							Podcast15104_Episode.this.playlist = playlist;
						else if(playlist.state != AudioService.PlaybackState.Preparing
						&& playlist.state != AudioService.PlaybackState.Playing
						&& playlist.state != AudioService.PlaybackState.Paused) {
							// The audio service isn't playing at all.
							// We'll assign our playlist to it.
							Podcast15104_Episode.this.audioService.setPlaylist(Podcast15104_Episode.this.playlist);
							// Player type 2 marks a playlist as set from an episode screen; the
							// no-playlist branch below only takes over a service playlist carrying
							// this mark.
							Podcast15104_Episode.this.audioService.playerType = 2;
						}
					}
					else {
						// The playlist is empty. We'll assign our playlist to it.
						Podcast15104_Episode.this.audioService.setPlaylist(Podcast15104_Episode.this.playlist);
						Podcast15104_Episode.this.audioService.playerType = 2;
					}
					// The goto-current and cache items depend on the service state just settled,
					// so the options menu is rebuilt.
					Podcast15104_Episode.this.supportInvalidateOptionsMenu();
					if(Podcast15104_Episode.this.audioService != null
					&& Podcast15104_Episode.this.playlist.getCurrentIndex() == Podcast15104_Episode.this.trackIndex
					&& Podcast15104_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
						// The service is paused; update the time display if the paused track is our track.
						AudioItem item = Podcast15104_Episode.this.playlist.getCurrentItem();
						if(item != null) {
							if(item.isSameAs(Podcast15104_Episode.this.audioService.getCurrentItem()))
								startBlinking();
						}
					}
				}
				else { // no playlist
					// Take over the service's playlist if it was started by this activity.
					Playlist playlist = Podcast15104_Episode.this.audioService.getPlaylist();
					if(playlist != null && playlist.size() > 0) {
						// The service's playlist is taken over only if it was set with player type
						// 2 and its owner matches this class. The owner matches when its full
						// class name is equal to episodeActivity, or when the class name contains
						// ownerName.
						if(Podcast15104_Episode.this.audioService.getPlayerType() == 2) {
							// getClass() returns the runtime class, so a subclass of this activity
							// is matched by its own class name.
							String activityClassName = Podcast15104_Episode.this.getClass().getName();
							if(activityClassName.equals(playlist.episodeActivity)
							|| activityClassName.contains(playlist.ownerName)) {
								Podcast15104_Episode.this.playlist = playlist;
								// Shows whichever track the service's playlist is at, which also
								// sets trackIndex and refreshes every view.
								showTrack(Podcast15104_Episode.this.playlist.getCurrentIndex());
							}
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Only the connection state is cleared here; audioBindRequested stays set until
				// onStop unbinds.
				Podcast15104_Episode.this.serviceConnected = false;
				Podcast15104_Episode.this.audioService = null;
			}
		};

		this.cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				//Get a reference to our service
				Podcast15104_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				Podcast15104_Episode.this.cacheConnected = true;
				if(Podcast15104_Episode.this.cacheService != null) {
					// Selects the shared audio cache first, then preloads the group's own cache
					// file, for example "Podcast15104_cache.dat". The LOADED broadcast handler
					// reacts to either name.
					Podcast15104_Episode.this.cacheService.selectCache("audio_cache.dat");
					Podcast15104_Episode.this.cacheService.preload(getGroupName() + "_cache.dat");
					if(Podcast15104_Episode.this.playlist != null) {
						AudioItem item = Podcast15104_Episode.this.playlist.getItem(Podcast15104_Episode.this.trackIndex);
						if(item != null) {
							// The cached status is always shown. The cached position is restored
							// only when the service is not on this track, because progressUpdater
							// already drives the seek bar in that case.
							Podcast15104_Episode.this.refreshCacheStatus(item.uri);
							
							boolean isCurrentTrack = false;
							if(Podcast15104_Episode.this.audioService != null
							&& Podcast15104_Episode.this.playlist.isSamePlaylist(Podcast15104_Episode.this.audioService.getPlaylist())
							&& Podcast15104_Episode.this.audioService.currentTrackIndex == Podcast15104_Episode.this.trackIndex) {
								isCurrentTrack = true;
							}
							if(!isCurrentTrack) {
								updateProgressFromCache(item.uri);
							}
						}
						// Menu visibility depends on the cache service, which has only just become
						// available.
						updateMenuItems();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Podcast15104_Episode.this.cacheConnected = false;
				Podcast15104_Episode.this.cacheService = null;
			}
		};
		
		// No blink interval is set here; each tick is a call into the runnable, so timing belongs
		// to BlinkTimer.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if(Podcast15104_Episode.this.currentTimeText != null) {
					// The visibility is applied from the flag and then flipped. Starting from
					// false, the first tick hides the text and sets the flag to true, and the next
					// tick shows it again.
					Podcast15104_Episode.this.currentTimeText.setVisibility(Podcast15104_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
					Podcast15104_Episode.this.blinkVisible = !Podcast15104_Episode.this.blinkVisible;
				}
			}
		});
	}

	//endregion

	//region Private methods

	private void startAudioIntent(Intent intent) {
		// Starting the service before binding keeps it running after this activity unbinds in
		// onStop. The binding gives direct access for seeking and position reads.
		startService(intent);
		// When already bound, onServiceConnected will not run again, so the seek bar is refreshed
		// here instead.
		if (!serviceConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}

	/**
	 * Tints the player controls and texts.
	 * @param tintColor The color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyColorTheme(int tintColor) {
		// -1 means "take it from the theme". If the toolbar theme attribute resolves to 0, the
		// previous tintColor stays unchanged.
		if(tintColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				// The themed context's text color is turned into an icon color, and that is used
				// for every tinted view below.
				int iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				iconColor = ThemeUtils.getIconColor(iconColor);
				this.tintColor = iconColor;
			}
		}
		else
			this.tintColor = tintColor;

		// Each view is looked up by id and skipped when missing, so layouts without some of these
		// views still work. SRC_IN keeps the icon's shape and alpha but replaces its color with
		// the tint.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(this.tintColor);
		textView = (TextView)findViewById(R.id.status_text);
		if(textView != null)
			textView.setTextColor(this.tintColor);
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(this.tintColor);
		textView = (TextView)findViewById(R.id.track_text);
		if(textView != null)
			textView.setTextColor(this.tintColor);
		textView = (TextView)findViewById(R.id.date_text);
		if(textView != null)
			textView.setTextColor(this.tintColor);
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	/**
	 * Returns the list of class names for all activities in the app.
	 * @return An array of class names for all activities in the app.
	 */
	@Override
	public final String[] getActivityClasses() {
		// Read from the activity_000_classes string array resource, so the list changes with the
		// resources and not with code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		// Fixed type label; it does not depend on the group name.
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast15104_activity_title);
	}

	/** The list screen this episode screen belongs to: its name, playlist and play intent (Podcast15102_Episode gives its own). */
	protected String getGroupName() {
		return "Podcast15104";
	}

	/**
	 * Callers null-check the result: onStart, onNewIntent and onCreate keep the current playlist,
	 * or show nothing, when it is null.
	 */
	protected Playlist getSharedPlaylist() {
		return Podcast15104_PlaylistManager.getSharedPlaylist();
	}

	/**
	 * Used by "download and play" so the cache service can fire a play request once the file is
	 * stored.
	 */
	protected PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		return Podcast15104.createPlayPendingIntent(context, playlist, index, title, requestCode);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Asks the shared checker with the key "none".
		return adChecker.isAdEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void refreshAds() {
		// The superclass refresh runs first, then the banner is loaded into the content ad
		// container, which onCreate also fills.
		super.refreshAds();
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, linearLayout);
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Builds the context menu of the player controls from the cache and playback state.
	 * @param menu The Menu that is being built.
	 * @param view The view for which the context menu is being built.
	 * @param info Extra information about the item for which the context menu should be shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		// Runs on long-press of the play, pause or controls view, which onCreate registered.
		// Entries use ids 11 to 19 and are handled in onContextItemSelected. Without both a bound
		// cache service and a playlist, the menu shows only its header.
		super.onCreateContextMenu(menu, view, info);
		if(menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote and not yet stored: the download, cancel, stream, pause and stop entries
			// depend on the file's cache status. getCurrentFileUrl returns "" when no item is
			// shown.
			if(item != null && item.isRemote() && !cacheService.isStored(getCurrentFileUrl())) {
				// Cacheable track that isn't stored in the cache yet
				if(Podcast15104_Episode.cacheEnabled && isDownloadable(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				// Unlike the options menu, the cancel entry also appears while the file is only
				// QUEUED.
				if(isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Stream is offered only when the status is none of these five, for example
				// QUEUED, CANCELLED or ERROR.
				if(getCacheStatus(getCurrentFileUrl()) != CacheItem.CacheStatus.STREAMING
				&& getCacheStatus(getCurrentFileUrl()) != CacheItem.CacheStatus.DOWNLOADING
				&& getCacheStatus(getCurrentFileUrl()) != CacheItem.CacheStatus.DOWNLOADED
				&& getCacheStatus(getCurrentFileUrl()) != CacheItem.CacheStatus.PLAYING
				&& getCacheStatus(getCurrentFileUrl()) != CacheItem.CacheStatus.PAUSED) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack is false when audioService is null, so the && guards every
				// isPlaying and isPaused call that follows.
				if(isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if(audioService == null) {
				if(!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else {
				if(!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if(isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			// Rewind is offered only when the seek bar is past position 0.
			if(seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete is offered for any stored file, whatever branch ran above.
			if(cacheService.isStored(getCurrentFileUrl()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The four items captured here are toggled later by updateGotoItem and updateMenuItems,
		// which only change their visibility and invalidate the menu when it differs.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The common superclass options are added to the same menu, and that call's result is
		// returned.
		return super.onCreateCommonOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent is needed so that later getIntent calls in onStart see the new TRACK_INDEX and
		// not the one that created the activity.
		if(intent != null) {
			setIntent(intent);
			Playlist playlist = getSharedPlaylist();
			if(playlist != null) {
				this.playlist = playlist;
			}
			// A missing extra gives -1, which leaves the shown track unchanged.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled id returns true, even when the action could not run, so these items never
		// reach the superclass.
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			if(playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if(currentTrack != -1) {
					showTrack(currentTrack);
					return true;
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
		case R.id.download:
			// If the cache service is not bound, the same request goes out as a DOWNLOAD intent
			// with AUTOPLAY false, and the service does it once started.
			if(cacheService != null) {
				cacheService.requestDownload(getCurrentFileUrl(), false);
				return true;
			}
			else {
				Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			}
		case R.id.cancel_download:
			// Cancelling needs the bound service; with none, the tap does nothing.
			if(cacheService != null)
				cacheService.cancelDownload(getCurrentFileUrl());
			return true;
		case R.id.delete:
			if(cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFileUrl());
				return true;
			}
			else {
				Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
				return true;
			}
		case R.id.stop:
			// Stop is sent only when the service holds this playlist, so it never stops another
			// list's playback.
			if(isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
				return true;
			}
			else
				return true;
		case R.id.rewind:
			if(isPlaylistActive()) {
				// isPlaylistActive guarantees audioService is non-null. The saved position reset
				// to 0 belongs to the list's current item, which may differ from the shown track.
				audioService.seekTo(0);
				if(cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null)
						cacheService.setProgress(currentItem.uri, 0);
				}
				// The seek bar is reset only when the service is on the shown track; otherwise it
				// keeps the shown track's own saved position.
				if(getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					return true;
				}
				else
					return true;
			}
			else
				return true;
		// Builds "title (artist, album, date) uri" from whichever parts are non-empty. For
		// example, artist "A", album "B" and a date DateParser can read give "Ep 5 (A, B,
		// <abbreviated date>) <uri>".
		case R.id.share: {
			String title = getTitle().toString();
			String message = title;
			if(playlist != null) {
				String text = "";
				AudioItem shareItem = playlist.getItem(trackIndex);
				if(shareItem != null) {
					String itemTitle = shareItem.title;
					String itemArtist = shareItem.artist;
					String itemAlbum = shareItem.album;
					String itemDate = shareItem.year;
					boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
					boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
					boolean hasDate = (itemDate != null && itemDate.length() > 0);
					if(hasArtist || hasAlbum || hasDate) {
						String details = itemTitle + " (";
						if(hasArtist) {
							details += itemArtist;
							if(hasAlbum) {
								details += ", " + itemAlbum;
							}
							if(hasDate) {
								// A date DateParser cannot read is left out, and the parentheses
								// still close.
								Date publicationDate = DateParser.parse(itemDate);
								if(publicationDate != null) {
									details +=
									", " + DateUtils.formatDateTime(this, publicationDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if(hasAlbum) {
							details += itemAlbum;
							if(hasDate) {
								Date publicationDate = DateParser.parse(itemDate);
								if(publicationDate != null) {
									details +=
									", " + DateUtils.formatDateTime(this, publicationDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if(hasDate) {
							Date publicationDate = DateParser.parse(itemDate);
							if(publicationDate != null) {
								details +=
								DateUtils.formatDateTime(this, publicationDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						itemTitle = details + ")";
					}
					text = itemTitle + " ";
					text += shareItem.uri;
				}
				// Once a playlist exists the message is replaced, so with no item at trackIndex
				// the shared text gets an empty argument instead of the activity title.
				message = text;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The plain-text share intent goes through the listening_to format string, with the
			// built message as its argument.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
			startActivity(intent);
			return true;
		}
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 11 to 19 match the entries added in onCreateContextMenu. Cases that break rather
		// than return end at the shared return true below.
		switch (item.getItemId()) {
		case 11: // download and play
			if(playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if(currentItem != null) {
					// A fresh id serves as the PendingIntent request code, so intents for
					// different tracks are not merged into one by the system.
					int id = IdGenerator.nextId();
					PendingIntent intent = createPlayPendingIntent
						(this, playlist, trackIndex, currentItem.title, id);
					// Bound: the cache service downloads and gets the play intent directly.
					// Unbound: the same request goes out as a DOWNLOAD intent with AUTOPLAY true
					// and the pending intent attached.
					if(cacheService != null)
						cacheService.downloadFile(getCurrentFileUrl(), false, true, intent);
					else {
						Intent cacheIntent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", getCurrentFileUrl());
						cacheIntent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT", intent);
						startService(cacheIntent);
					}
					break;
				}
				else
					return true;
			}
			else
				return true;
		case 12: // download
			if(cacheService != null)
				cacheService.requestDownload(getCurrentFileUrl(), false);
			else {
				Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13: // cancel download
			if(cacheService != null)
				cacheService.cancelDownload(getCurrentFileUrl());
			return true;
		case 14: // stream
			// The stream entry ignores the preferred mode; playTrack still plays from the cache if
			// the file is already stored.
			playTrack(PlayerType.STREAM);
			break;
		case 15: // play
			// Uses the default play mode read from preferences in onStart.
			playTrack(playerType);
			break;
		case 16: // pause
			// The pause request is sent only when the service is on the shown track.
			if(isPlayingCurrentTrack())
				pausePlayback();
			return true;
		case 17: // stop
			if(isPlaylistActive()) {
				Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.STOP", null,
					getApplicationContext(), AudioService.class);
				startService(intent);
				return true;
			}
			else
				return true;
		case 18: // rewind
			if(isPlaylistActive()) {
				audioService.seekTo(0);
				if(cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null)
						cacheService.setProgress(currentItem.uri, 0);
				}
				if(getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					return true;
				}
				else
					return true;
			}
			else
				return true;
		case 19: // delete
			if(cacheService != null)
				cacheService.deleteCachedFile(getCurrentFileUrl());
			else {
				Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
				return true;
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getString(R.string.Podcast15104_activity_title);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub must be inflated before the button lookups below, or findViewById
		// would return null for play, pause and buttons.
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setTitle(getActivityTitle());

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated layout keeps its own root id, so R.id lookups
			// inside it still work.
			stub.setInflatedId(View.NO_ID);
			// If inflation returns no view, the stub is hidden so the layout leaves no empty
			// space.
			View inflated = stub.inflate();
			if(inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Set up play and pause buttons
		if(this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		// Registering for a context menu makes a long press open the menu built in
		// onCreateContextMenu, while a short tap starts playback.
		if(this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(this.playButton);
		}

		if(this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}
		
		// setPlayingControls later swaps this view's click listener between play and pause.
		if(this.controlsView == null)
			this.controlsView = findViewById(R.id.buttons);
		if(this.controlsView != null)
			registerForContextMenu(this.controlsView);

		// Resolved once from the package-qualified group name; showTrack uses it to look up the
		// app name.
		if(this.podcastIndex == -1)
			this.podcastIndex = AppUtils.getThemeId(this, "com.mivorio.dev476632.app507460." + getGroupName());
		
		if(savedInstanceState != null) {
			// onSaveInstanceState always writes this key, so a saved -1 comes back as -1.
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = getSharedPlaylist();
				showTrack(trackIndex);
			}
		}

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, linearLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 takes the tint from the toolbar theme; applyHeaderColors may replace it later.
		applyColorTheme(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Loads the playlist and track, binds the audio and cache services and registers the broadcast receivers.
	 */
	@Override
	public void onStart() {
		// The stored trackIndex wins over the intent extra, so a restored or previously shown
		// track is not replaced by the launch index.
		super.onStart();
		if(playlist == null)
			playlist = getSharedPlaylist();
		if(playlist != null) {
			int trackIndex;
			if(this.trackIndex != -1)
				showTrack(this.trackIndex);
			else {
				Intent intent = getIntent();
				if(intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		// Re-read on each start, so a preference changed in PodcastPreferences applies on return.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Audio is only bound here, not started; startAudioIntent starts the service when playback
		// is requested.
		if(!this.serviceConnected && !this.audioBindRequested) {
			this.audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started and bound. BIND_IMPORTANT raises its priority while this
		// activity is bound to it.
		if(!this.cacheConnected && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			// With a connection still in place, the cache files are selected again, just as in
			// onServiceConnected.
			if(this.cacheConnected && this.cacheService != null) {
				this.cacheService.selectCache("audio_cache.dat");
				this.cacheService.preload(getGroupName() + "_cache.dat");
			}
		}
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app507460.broadcast.ERROR");
			// Each filter also needs CATEGORY_DEFAULT, so a broadcast must carry this category as
			// well as one of these actions.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null)
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
		}

		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}

		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null)
				this.broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// Runs even before any service connects; in that case it only looks up the seek bar again.
		updateSeekBar();
	}

	/**
	 * Saves the cache, unbinds the services and unregisters the broadcast receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The save is requested before cacheService is cleared below, so the helper still gets the
		// bound reference, or null if none.
		AudioCacheService.requestSave(this, cacheService);
		// Unbinding also covers a bind that was requested but has not connected yet. Both flags
		// are cleared so the next onStart binds again.
		if(serviceConnected || audioBindRequested) {
			unbindService(audioConnection);
			this.serviceConnected = false;
			this.audioBindRequested = false;
			this.audioService = null;
		}
		if(cacheConnected || cacheBindRequested) {
			unbindService(this.cacheConnection);
			this.cacheConnected = false;
			this.cacheBindRequested = false;
			this.cacheService = null;
		}
		// Receivers are unregistered and cleared, so onStart's null checks register fresh ones.
		if(this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			audioReceiver = null;
		}
		if(this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			downloaderReceiver = null;
		}
		if(this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			cacheReceiver = null;
		}
		// Clearing these views stops progressUpdater at its next run and forces fresh lookups
		// after restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Saves the index of the shown track.
	 * @param bundle    The bundle to save the state to.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Only the track index is saved; the playlist comes back from getSharedPlaylist or the
		// service.
		bundle.putInt("Track", this.trackIndex);
	}

	//endregion

	//region Protected methods

	/**
	 * Apply color settings to header elements.
	 * @param primaryColor The primary color, or -1 if no primary color is set.
	 * @param foregroundColor The foreground color, or -1 if no foreground color is set.
	 */
	@Override
	protected final void applyHeaderColors(int primaryColor, int foregroundColor) {
		// -1 means no primary color, which leaves both header backgrounds unchanged.
		// applyColorTheme then treats a foreground of -1 as "use the toolbar theme".
		if(primaryColor != -1) {
			this.headerColor = primaryColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(linearLayout != null)
				linearLayout.setBackgroundColor(headerColor);
			linearLayout = (LinearLayout)findViewById(R.id.episode_header);
			if(linearLayout != null)
				linearLayout.setBackgroundColor(headerColor);
		}
		applyColorTheme(foregroundColor);
	}

	//endregion

	//region Private properties
	
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	/**
	 * Refreshes the seek bar every 1000 ms while the service is playing and reposts itself only in
	 * that state. It stops on pause or stop, or once onStop clears seekBar. Posting through the
	 * seek bar keeps it on the UI thread.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(seekBar != null && audioService != null
			&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = false;
				if(playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
					isCurrentTrack = true;
				}
				if(isCurrentTrack) {
					int currentPosition = audioService.getPosition();
					// A position of 0 or less shows as "0:00" with the bar at its start.
					if(currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * True whenever the service holds this playlist and its current index equals trackIndex,
	 * whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack(){
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Change the button images (depending on whether audio is playing or not)
	 * @param playing True to display the pause button. False to display the play button.
	 */
	private void setPlayingControls(boolean playing) {
		// Views are looked up only when their fields are empty, so this works before and after
		// onCreate's lookups.
		if(this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if(this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if(this.controlsView == null)
			this.controlsView = findViewById(R.id.buttons);
		// While playing, a tap anywhere on the controls view pauses; otherwise a tap plays.
		if(this.controlsView != null)
			this.controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if(this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(this.pauseButton != null)
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Set in onCreate and setPlayingControls; its click listener follows the playing state.
	 */
	private View	controlsView;
	
	/**
	 * Starts playing the shown track. Cached tracks are played from the cache, others are
	 * streamed or downloaded, depending on the player type.
	 */
	private void playTrack(PlayerType type) {
		// An invalid trackIndex does nothing. Otherwise the service first gets this playlist,
		// marked as player type 2 and active, so TRACK_INDEX in the intents below refers to our
		// list.
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaylistActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				// Remote non-live items go through the cache: stored files play from it, then the
				// STREAM type streams, and otherwise the file is downloaded.
				if(!item.isLocalFile() && !item.isAsset()) {
					if(!item.type.isLiveStream() && item.isRemote()) {
						if(cacheService != null) {
							// Each PLAY intent carries the seek bar position as SEEK_TO and also
							// saves it in the cache, so playback resumes where the bar shows.
							if(cacheService.isStored(item.uri)) {
								Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", position);
								cacheService.setProgress(item.uri, position);
								// Shows STREAMING only when the service is streaming this same
								// URI; otherwise PLAYING.
								showStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
								startAudioIntent(intent);
								return;
							}
							if(type == PlayerType.STREAM) {
								Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", position);
								cacheService.setProgress(item.uri, position);
								showStatus(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
									&& audioService.isPlayingLocal() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
								startAudioIntent(intent);
								return;
							}
							// The download is requested with the flag set to true, where the plain
							// download actions pass false. A file already QUEUED, DOWNLOADING,
							// DOWNLOADED or PLAYING is not downloadable, so nothing happens then.
							if(isDownloadable(item.uri)) {
								String url = item.uri;
								if(url != null && url.length() > 0) {
									// Without external storage the request is dropped and the user
									// sees a toast; an empty URL returns without any message.
									if(FileUtils.isExternalStorageAvailable()) {
										cacheService.setProgress(item.uri, getSeekPosition());
										if(!cacheService.requestDownload(url, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
				else {
					// Local items are played directly
					Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", position);
					if(cacheService != null)
						cacheService.setProgress(item.uri, position);
					showStatus(CacheStatus.PLAYING);
					startAudioIntent(intent);
				}
			}
		}
	}
	
	/**
	 * False when the cache service is unbound. Otherwise true for any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so PAUSED, STREAMING or ERROR still count as
	 * downloadable.
	 */
	private boolean isDownloadable(String filename) {
		if(this.cacheService != null) {
			CacheItem.CacheStatus cacheStatus = this.cacheService.getStatus(filename);
			if(cacheStatus != CacheStatus.QUEUED
			&& cacheStatus != CacheStatus.DOWNLOADING
			&& cacheStatus != CacheStatus.DOWNLOADED
			&& cacheStatus != CacheStatus.PLAYING)
				return true;
		}
		return false;
	}
	
	/**
	 * Only the DOWNLOADING status counts; QUEUED does not.
	 */
	private boolean isDownloading(String filename) {
		if(this.cacheService == null)
			return false;
		return this.cacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Show the track with the given index of the playlist.
	 */
	private void showTrack(int index) {
		// When the playlist has no item at index, nothing changes, including trackIndex.
		if(playlist != null) {
			AudioItem newItem = playlist.getItem(index);
			if(newItem != null) {
				trackIndex = index;
				
				String title = newItem.title;
				String description = newItem.description;
				String date = "";
				if(newItem.year != null && newItem.year.length() > 0) {
					Date dateTime = DateParser.parse(newItem.year);
					Date now = new Date();
					// Example: an item published two hours ago shows as an abbreviated relative
					// span such as "2 hours ago" style text, not a full date.
					if(dateTime != null) {
						// The relative time has one-minute resolution. A date
						// DateParser cannot read is shown as raw text.
						date = DateUtils.getRelativeTimeSpanString(dateTime.getTime(), now.getTime(),
							DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
						date = newItem.year;
				}
				
				TextView titleView = (TextView)findViewById(R.id.title_text);
				if(titleView != null)
					titleView.setText(title);
				
				TextView trackView = (TextView)findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null) {
					// x_of_y gets one-based numbers: trackIndex 0 in a 12-item list passes 1 and
					// 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if(trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(trackView != null)
						trackView.setVisibility(View.GONE);
				}
				
				TextView dateView = (TextView)findViewById(R.id.date_text);
				if(date == null || date.length() <= 0) {
					if(dateView != null)
						dateView.setVisibility(View.GONE);
				}
				else {
					if(dateView != null) {
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				
				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if(descriptionView != null) {
					// Only null falls back to the no_description text; an empty description shows
					// as empty.
					if(description == null)
						description = getString(R.string.no_description);
					descriptionView.setText(description);
				}

				String artist = "";
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				
				if(artist.length() > 0) {
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// Status, download bar and saved position are refreshed for the new URI, so
				// nothing from the previous track remains on screen.
				refreshCacheStatus(newItem.uri);
				if(getCacheStatus(newItem.uri) != CacheStatus.DOWNLOADING)
					hideDownloadProgress();
				updateProgressFromCache(newItem.uri);

				// duration is in seconds while the seek bar works in milliseconds: 1800 s gives a
				// max of 1,800,000. A duration of 0 leaves the max and total time unchanged.
				if(newItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(newItem.duration));
					if(getSeekBar() != null)
						seekBar.setMax(newItem.duration * 1000);
				}
				
				updateGotoItem();
				updateMenuItems();

				// Runs last so the buttons and status reflect the service state after the cache
				// status was shown.
				updatePlaybackState();
				
				getString(R.string.Podcast15104_activity_title);
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, this.podcastIndex)).append(")");
			}
		}
	}
	
	private void refreshCacheStatus(String filename) {
		if(this.cacheService != null) {
			CacheStatus status = this.cacheService.getStatus(filename);
			showStatus(status);
		}
	}
	
	/**
	 * Only a positive saved position moves the bar; 0 leaves it where it was.
	 */
	private void updateProgressFromCache(String filename) {
		if(this.cacheService != null) {
			int progress = this.cacheService.getProgress(filename);
			if(progress > 0) {
				if(this.getSeekBar() != null) {
					this.seekBar.setProgress(progress);
					this.setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}
	
	/**
	 * Compares with the shown item's URI; null or empty never matches, so broadcasts without a
	 * file are ignored.
	 */
	private boolean isCurrentTrack(String filename) {
		return filename != null && filename.length() > 0 
		&& filename.equals(getCurrentFileUrl());
	}
	
	private void setTotalTime(String time) {
		if(this.totalTimeText == null)
			this.totalTimeText = (TextView)findViewById(R.id.time_total);
		if(this.totalTimeText != null)
			this.totalTimeText.setText(time);
	}
	
	/**
	 * Lazy lookup; callers use the field directly after a non-null return.
	 */
	private SeekBar getSeekBar() {
		if(this.seekBar == null)
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		return this.seekBar;
	}
	
	private void setCurrentTime(String time) {
		if(this.currentTimeText == null)
			this.currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null)
			currentTimeText.setText(time);
	}
	
	/**
	 * STOPPED and READY clear the text, and every other status shows its label.
	 */
	private void showStatus(CacheItem.CacheStatus status) {
		if(this.statusText == null)
			this.statusText = (TextView)findViewById(R.id.status_text);
		if(this.statusText != null) {
			if(status == CacheItem.CacheStatus.STOPPED
			|| status == CacheItem.CacheStatus.READY)
				this.statusText.setText("");
			else
				this.statusText.setText(status.getLabel(this)); 
		}
	}
	
	private void setStatusText(String text) {
		if(this.statusText == null)
			this.statusText = (TextView)findViewById(R.id.status_text);
		if(this.statusText != null)
			this.statusText.setText(text);
	}
	
	private void hideDownloadProgress() {
		if(this.downloadProgress == null)
			this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if(this.downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * The service holds our playlist, whatever track it is at and whether or not it is playing.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Uses the playlist's own current index, which is the service's when onServiceConnected
	 * adopted its instance.
	 */
	private boolean isPlaylistAtTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private void startBlinking() {
		if(this.blinkTimer != null)
			this.blinkTimer.start();
	}

	private void stopBlinking() {
		// Requires the text view as well, and forces it visible so it never stays hidden in the
		// middle of a blink.
		if(this.blinkTimer != null && this.currentTimeText != null) {
			this.blinkTimer.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetProgress() {
		if(this.seekBar == null)
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(this.seekBar != null)
			this.seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void pausePlayback() {
		// The cache status becomes PAUSED before the PAUSE intent is sent, so the saved status is
		// right even if this screen stops first.
		if(audioService != null && playlist != null && isPlayingCurrentTrack()) {
			if(cacheService != null)
				cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
			Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private int getSeekPosition() {
		// The position in milliseconds, or 0 when the layout has no seek bar; playTrack passes it
		// as SEEK_TO.
		if(getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void updateSeekBar() {
		// Always looks the bar up again, because onStop cleared the field.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(this.seekBar != null && this.audioService != null) {
			boolean isCurrentTrack = false;
			if(this.playlist != null 
			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
			&& this.audioService.currentTrackIndex == this.trackIndex) {
				isCurrentTrack = true;
			}
			// On the service's prepared current track, the bar shows live duration and position;
			// any other track shows its cached position.
			if(audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				String text;
				if(currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					text = TimeFormatter.formatTime(currentPosition);
				}
				else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTime(text);
				int duration = audioService.getDuration();
				text = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
				setTotalTime(text);

				// Starts the once-per-second refresh only while playing.
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem item = null;
				if(this.playlist != null)
					item = this.playlist.getItem(this.trackIndex);
				if(this.cacheService != null && item != null) {
					int position = this.cacheService.getProgress(item.uri);
					String text;
					if(position > 0) {
						seekBar.setProgress(position);
						text = TimeFormatter.formatTime(position);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on every call. A user drag seeks the service only when it
			// is on this track; otherwise it only updates the time and saved progress, which
			// playTrack then uses as the start position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if(fromUser) {
						if(audioService != null) {
							boolean isCurrentTrack = false;
							if(playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex) {
								isCurrentTrack = true;
							}
							if(isCurrentTrack)
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));
							if(cacheService != null)
								cacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}	
			});
			// The pause button shows only when the service is playing this exact track.
			setPlayingControls(this.audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Shows "go to current track" when the service holds our list but is at a different track than
	 * the one shown. The menu is invalidated only when the visibility changes.
	 */
	private void updateGotoItem() {
		if(this.gotoCurrentItem != null) {
			boolean visible = this.gotoCurrentItem.isVisible();
			boolean show = false;
			if(this.audioService != null && this.trackIndex != -1) {
				if(this.isPlaylistActive() && !isPlaylistAtTrack())
					show = true;
			}
			if(visible != show) {
				this.gotoCurrentItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Cacheable means remote and not yet stored. Download shows for cacheable, downloadable files,
	 * cancel shows only while DOWNLOADING, and delete shows for stored files. Without the cache
	 * service or playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if(this.cacheService != null && playlist != null) {
			String filename = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean cacheable = item != null && item.isRemote()
				&& this.cacheService.isStored(filename) == false;
			if(this.downloadItem != null) {
				boolean visible = this.downloadItem.isVisible();
				boolean show = cacheable && this.isDownloadable(filename);
				if(visible != show) {
					this.downloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if(this.cancelDownloadItem != null) {
				boolean visible = this.cancelDownloadItem.isVisible();
				boolean show = cacheable && this.isDownloading(filename);
				if(visible != show) {
					this.cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if(this.deleteItem != null) {
				boolean visible = this.deleteItem.isVisible();
				boolean show = this.cacheService.isStored(getCurrentFileUrl());
				if(visible != show) {
					this.deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		}
		else {
			if(this.downloadItem != null
			&& this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				invalidate = true;
			}
			if(this.cancelDownloadItem != null
			&& this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if(this.deleteItem != null
			&& this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if(invalidate)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String filename) {
		if(cacheService != null) {
			return cacheService.getStatus(filename);
		}
		return CacheStatus.NONE;
	}
	
	/**
	 * The cache status wins unless it is NONE: while playing, a DOWNLOADED file shows DOWNLOADED,
	 * and an unknown file shows PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheStatus defaultStatus) {
		CacheItem.CacheStatus cacheStatus = CacheStatus.NONE;
		if(this.cacheService != null)
			cacheStatus = this.cacheService.getStatus(filename);
		if(cacheStatus == CacheStatus.NONE)
			cacheStatus = defaultStatus;
		return cacheStatus;
	}
	
	/**
	 * Uses the service's overall state, without the current-track check that the STATE_CHANGED
	 * handler applies before the same steps.
	 */
	private void updatePlaybackState() {
		CacheItem.CacheStatus cacheStatus;
		if(audioService != null) {
			setPlayingControls(audioService.isPlaying());
			
			AudioService.PlaybackState playbackState = audioService.getState();
			if(playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();

				cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING);
				showStatus(cacheStatus);
			}
			else if(playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				cacheStatus = CacheStatus.PAUSED;
				showStatus(cacheStatus);
			}
			else if(playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();

				cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED);
				showStatus(cacheStatus);
			}
			else if(playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();

				if(playlist != null) {
					AudioItem newItem = playlist.getItem(trackIndex);
					if(newItem != null && newItem.isRemote()) {
						// "Buffering" shows only for remote items not yet stored, since a cached
						// file needs no buffering.
						if(this.cacheService == null || this.cacheService.isStored(newItem.uri) == false)
							setStatusText(this.getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Returns "" when no item is shown; every URI comparison then fails and cache lookups use "".
	 */
	private String getCurrentFileUrl() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
				return item.uri;
		}
		return "";
	}
	
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		// Skips an id already in the menu, so no entry appears twice.
		if(menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, 0, stringId);
	}
	
	/**
	 * The cancel entry in the context menu uses this, so it also shows for files that are only
	 * queued.
	 */
	private boolean isQueuedOrDownloading(final String filename) {
		if(this.cacheService == null)
			return false;
		CacheStatus cacheStatus = this.cacheService.getStatus(filename);
		return (cacheStatus == CacheStatus.QUEUED
			|| cacheStatus == CacheStatus.DOWNLOADING);
	}
	
	//endregion

	//region Listener and Observer classes

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver is receiving an Intent broadcast.
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles playback broadcasts; state, position and error updates only touch the views
			// when they concern the shown track.
			String action = intent.getAction();
			//region State changed
			if("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.STATE");
				int playerType = intent.getIntExtra
					("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra
					("com.mivorio.dev476632.app507460.extra.CURRENT_ITEM");
				
				boolean isCurrentTrack = false;
				
				// A state change counts only with player type 2, with the list's current index at
				// the shown track, and with the broadcast item matching the list's current item.
				// Anything else resets this screen to idle.
				if(playerType == 2
				&& playlist != null && currentItem != null) {
					if(playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
						isCurrentTrack = true;
				}
				if(!isCurrentTrack) {
					resetProgress();
					setPlayingControls(false);
					stopBlinking();
					return;
				}

				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
				// other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				setPlayingControls(state == AudioService.PlaybackState.Playing);
				
				CacheItem.CacheStatus cacheStatus;
				if(state == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					stopBlinking();

					cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING);
					showStatus(cacheStatus);
				}
				else if(state == AudioService.PlaybackState.Paused) {
					startBlinking();
					cacheStatus = CacheStatus.PAUSED;
					showStatus(cacheStatus);
				}
				else if(state == AudioService.PlaybackState.Stopped) {
					resetProgress();
					stopBlinking();

					cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED);
					showStatus(cacheStatus);
				}
				else if(state == AudioService.PlaybackState.Preparing) {
					stopBlinking();

					if(playlist != null) {
						AudioItem newItem = playlist.getItem(trackIndex);
						if(newItem != null && newItem.isRemote()) {
							if(cacheService == null || cacheService.isStored(newItem.uri) == false)
								setStatusText(getString(R.string.buffering));
						}
					}
				}
				
				// The goto-current item is refreshed only when playback starts.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				if(playbackState == AudioService.PlaybackState.Playing) {
					updateGotoItem();
				}
			}
			//endregion
			//region Position changed
			else if("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILE");
				// Positions for other files are ignored; for ours the bar and the saved cache
				// progress both move.
				if(!isCurrentTrack(filename))
					return;
				int position = intent.getIntExtra("com.mivorio.dev476632.app507460.extra.SEEK_POSITION", 0);
				if(getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				if(cacheService != null)
					cacheService.setProgress(filename, position);
			}
			//endregion
			//region Now playing text changed
			else if("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			}
			//endregion
			//region Track changed
			else if("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED".equals(action)) {
				// showTrack ignores an index with no item, such as the -1 default.
				int trackIndex = intent.getIntExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", -1);
				if(trackIndex != Podcast15104_Episode.this.trackIndex)
					showTrack(trackIndex);
			}
			//endregion
			//region Error
			else if("com.mivorio.dev476632.app507460.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if(audioService != null)
					showStatus(CacheItem.CacheStatus.ERROR);
			}
			//endregion
		}
	}

	/**
	 * Handles cache broadcasts. Every action except LOADED is ignored unless its URI equals the
	 * shown item's.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver is receiving an Intent broadcast.
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//region Cache loaded
			if("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
				if(filename != null) {
					// Either the shared cache or this group's cache finishing its load can change
					// which menu items apply.
					if(filename.equals("audio_cache.dat")
					|| filename.equals(getGroupName() + "_cache.dat"))
						updateMenuItems();
				}
				return;
			}
			//endregion
			//region Downloading
			else if("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if(filename == null || filename.length() <= 0)
					return;
				if(!filename.equals(getCurrentFileUrl()))
					return;
				updateMenuItems();
				return;
			}
			//endregion
			//region Downloaded, already in cache
			else if("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED".equals(action)
			||		"com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if(filename == null || filename.length() <= 0)
					return;
				if(!filename.equals(getCurrentFileUrl()))
					return;
				hideDownloadProgress();
				updateMenuItems();
				
				// DOWNLOADED is shown even before the checks below, which may return early.
				showStatus(CacheItem.CacheStatus.DOWNLOADED);

				if(cacheService == null || playlist == null)
					return;

				// The current playback position is saved together with the DOWNLOADED status so
				// the resume point survives the download. Unless the service plays this track, only
				// the status is set.
				int playbackPosition = -1;
				// Example: the service is on this track at 120000 ms, so the cache stores 120000
				// together with DOWNLOADED.
				if(isPlayingCurrentTrack())
					playbackPosition = audioService.getPosition();

				if(playbackPosition != -1)
					cacheService.setProgressStatus(filename, playbackPosition, CacheItem.CacheStatus.DOWNLOADED);
				else
					cacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
				return;
			}
			//endregion
			//region File deleted
			else if("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if(filename == null || filename.length() <= 0)
					return;
				if(!filename.equals(getCurrentFileUrl()))
					return;
				// The "deleted" text is temporary: after 4500 ms the runnable shows the playback
				// status, or the cache status when idle or unbound, and refreshes the menu.
				setStatusText(context.getString(R.string.status_deleted));
				if(handler != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(audioService != null) {
								if(audioService.isPlaying())
									Podcast15104_Episode.this.showStatus(CacheItem.CacheStatus.PLAYING);
								else if(audioService.isPaused())
									Podcast15104_Episode.this.showStatus(CacheItem.CacheStatus.PAUSED);
								else {
									if(Podcast15104_Episode.this.cacheService != null)
										showStatus(Podcast15104_Episode.this.cacheService.getStatus(getCurrentFileUrl()));
								}
							}
							else {
								if(cacheService != null)
									showStatus(Podcast15104_Episode.this.cacheService.getStatus(getCurrentFileUrl()));
							}
							updateMenuItems();
						}
					}, 4500);
				}
				Toast.makeText(Podcast15104_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
			//endregion
			//region Download cancelled
			else if("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if(filename == null || filename.length() <= 0)
					return;
				if(!filename.equals(getCurrentFileUrl()))
					return;
				// Cache-side cancellation leaves the download bar as it is; the FileDownloader
				// CANCELLED branch hides it.
				showStatus(CacheItem.CacheStatus.CANCELLED);
				updateMenuItems();
				return;
			}
			//endregion
			//region Error
			else if("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR".equals(action)) {
				// This action carries the file under the FILE extra, not FROM_URI like the others.
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILE");
				if(filename == null || filename.length() <= 0)
					return;
				if(!filename.equals(getCurrentFileUrl()))
					return;
				String message = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0)
					setStatusText(context.getString(R.string.error_message, message));
				else
					showStatus(CacheItem.CacheStatus.ERROR);
				updateMenuItems();
				return;
			}
			//endregion
			//region Status changed
			else if("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILE");
				if(fileName == null || fileName.length() <= 0)
					return;
				if(!fileName.equals(getCurrentFileUrl()))
					return;
				String statusString = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.STATUS");
				if(statusString == null)
					return;
				// The STATUS extra must name a CacheStatus constant, or valueOf throws.
				CacheStatus cacheStatus = CacheStatus.valueOf(statusString);
				showStatus(cacheStatus);
				updateMenuItems();
			}
			//endregion
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the shown file only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Called when the BroadcastReceiver is receiving an Intent broadcast.
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev476632.app507460.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if(filename == null || filename.length() <= 0)
					return;
				if(!filename.equals(getCurrentFileUrl()))
					return;
				long bytes = intent.getLongExtra("com.mivorio.dev476632.app507460.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app507460.extra.TOTAL_BYTES", 0);
				if(totalBytes > 0) {
					setStatusText(TimeFormatter.formatByteProgress(context, bytes, totalBytes,
						context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both byte counts go through toProgressValue so they fit the ProgressBar's
					// int range. The bar hides once progress reaches max.
					int progress = TimeFormatter.toProgressValue(bytes);
					int max = TimeFormatter.toProgressValue(totalBytes);
					if(downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if(downloadProgress != null) {
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
					}
				}
				else {
					// With an unknown total (0 or less), only the bytes received so far are shown,
					// and the bar is not touched.
					setStatusText(TimeFormatter.formatByteCount(context, bytes,
						context.getString(R.string.downloading_x_bytesize)));
				}
				updateMenuItems();
				return;
			}
			else if("com.mivorio.dev476632.app507460.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if(filename == null || filename.length() <= 0)
					return;
				if(!filename.equals(getCurrentFileUrl()))
					return;
				showStatus(CacheItem.CacheStatus.CANCELLED);
				hideDownloadProgress();
				updateMenuItems();
				return;
			}
			else if("com.mivorio.dev476632.app507460.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if(filename == null || filename.length() <= 0)
					return;
				if(!filename.equals(getCurrentFileUrl()))
					return;
				String message = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0)
					setStatusText(context.getString(R.string.error_message, message));
				else
					showStatus(CacheItem.CacheStatus.ERROR);
				hideDownloadProgress();
				updateMenuItems();
				return;
			}
		}
	}
	
	//endregion
	
	//region Event handler classes
	
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the preferred play mode set in onStart, the same as the context "play" entry.
			playTrack(Podcast15104_Episode.this.playerType);
			getString(R.string.Podcast15104_activity_title);
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// pausePlayback does nothing unless the service is on the shown track.
			pausePlayback();
		}
	}

	//endregion
}
