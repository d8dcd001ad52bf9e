/*
 * Shows one podcast episode from the current playlist, with play, pause and seek controls, a
 * status line and menus to stream, download, cancel, delete, rewind, stop and share. In onStart it
 * binds to AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop undoes all of this, so every service field and receiver is null between onStop and the
 * next onStart. The two bindings connect asynchronously and in either order, so almost every
 * method null-checks audioService and audioCacheService and does only the part it can. The field
 * trackIndex picks the episode: showTrack sets it, and getCurrentUri, the menus, the receivers and
 * the playback methods all read it. Service state reaches the screen along two paths, a direct
 * pull in syncWithService and setupSeekBar and pushed broadcasts in AudioServiceReceiver, and both
 * call the same status, control and blink helpers.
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
 * Every override here that returns a value returns a fixed layout, title, type or resource, so the
 * base activity class gets its screen setup from this subclass.
 */
public class Podcast15105_Episode extends MivorioActivity
{
	/**
	 * Static, so shared by every instance; it gates the download entries in both the context menu
	 * and the options menu, together with the cache status checks.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static, so one checker serves every instance of this screen; shouldShowAds asks it with the
	 * key "none".
	 */
	private static MivorioActivity.AdChecker adChecker = new MivorioActivity.AdChecker();
	
	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeId only while it is still
	 * -1.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none. showTrack sets it only after
	 * playlist.getItem returned an item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
	 * the item.
	 */
	private boolean showShareItem = true;
	/**
	 * Mode used by the play button and by context item 15; onStart replaces this default with
	 * PodcastPreferences.getDefaultPlayMode on every start.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private int barColor;
	
	/**
	 * Set from the binder in audioConnection and cleared on disconnect or in onStop; null whenever
	 * the audio service is not connected.
	 */
	private AudioService audioService;
	/**
	 * bindRequested is set before bindService returns, so a second onStart, or startAudioService,
	 * does not request the same binding twice; onStop clears both flags.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Playlist shared with the audio service; audioConnection may swap it for the service's own
     * instance when isSamePlaylist matches, so both sides then see the same current index.
     */
    private Playlist playlist;
	
    /**
     * Cache service that tracks each URI's CacheStatus, stored files and saved playback position;
     * set and cleared in the same way as audioService.
     */
    private AudioCacheService audioCacheService;
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container of the play and pause buttons; updateControls swaps its click listener so a tap on
	 * it pauses while playing and plays otherwise.
	 */
	private View buttonsView;
	/**
	 * Flipped on each blink tick, so the current time alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	/**
	 * Handler for the thread that builds the activity; the DELETED branch of
	 * AudioCacheServiceReceiver posts its delayed status refresh on it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Found lazily on first use and then cached; stays null if the layout has no download_progress
	 * view.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Tint for the play and pause icons and the time and status texts; stays at this value if
	 * applyColors cannot resolve a toolbar text color.
	 */
	private int themeColor = 0xDFFFFFFF;
	
	/**
	 * The four menu items are cached in onCreateOptionsMenu and stay null until the menu exists,
	 * so every method that touches them checks for null first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Single instances, so updateControls can hand buttonsView either one without building a new
	 * listener each time.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	// Toggles the current time text while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeText is looked up lazily by setCurrentTimeText, so ticks before that
			// lookup do nothing.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag is flipped after use, so the first tick after blinkVisible was false
				// hides the text and the next one shows it.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// The "none" argument is passed through to the shared checker; the result decides whether
		// the base class shows ads on this screen.
		return adChecker.isAdEnabled(this, "none");
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return this.getString(R.string.Podcast15105_activity_title);
	}

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The base activity gets its class list from a string-array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isRootActivity()
    {
    	// Marks this screen as a child screen for the base class.
    	return false;
    }

	@Override
	protected final void applyHeaderColors(int backgroundColor, int foregroundColor)
	{
		// -1 means no background color is given, so barColor and both bars keep their current
		// color and only the foreground is applied.
		if (backgroundColor != -1) {
			barColor = backgroundColor;

			// Either view may be missing from the layout in use, so each lookup is null-checked
			// before its background is set.
			LinearLayout lay = (LinearLayout) this.findViewById(R.id.music_controls);
			if (lay != null) {
				lay.setBackgroundColor(barColor);
			}
			lay = (LinearLayout) this.findViewById(R.id.episode_header);
			if (lay != null) {
				lay.setBackgroundColor(barColor);
			}
		}
		// Runs even when the background was skipped, so text and icon tints follow every header
		// color change.
		applyColors(foregroundColor);
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		// Reloads the banner into contentAdLayout after the base class refresh, the same call
		// onCreate makes.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private void applyColors(int color)
	{
		// -1 is the "no color" sentinel from applyHeaderColors. An explicit opaque white, which is
		// also -1 as an int, is treated the same way and resolved from the toolbar theme instead.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			// A theme resource of 0 means the attribute did not resolve; the text color is then
			// left alone and themeColor keeps its last value, which is 0xDFFFFFFF before any color
			// was applied.
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			// SRC_IN keeps each icon's shape and alpha and replaces its color with themeColor, so
			// both buttons take the header's foreground color.
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// All five texts get the same color; each lookup is null-checked because a layout may
		// leave any of them out.
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Plays the shown track in the preferred mode; startPlayback decides between local
			// play, stream or download.
			startPlayback(playbackMode);
			
	    	Podcast15105_Episode.this.getString(R.string.Podcast15105_activity_title);
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Pauses only when the service is on this playlist and track; pausePlayback checks
			// that itself.
			pausePlayback();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained before onStart, which uses it to register the three receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setActivityTitle(R.string.Podcast15105_activity_title);
		
		// Inflates the episode controls into the stub's place; with NO_ID the inflated root keeps
		// its own id from that layout instead of taking the stub's id.
		ViewStub v = (ViewStub) this.findViewById(R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(R.layout.episode_controls);
			v.setInflatedId(View.NO_ID);
			View view = v.inflate();
			if (view == null) {
				// If inflation yields no view, the stub is hidden so it takes no space.
				v.setVisibility(View.GONE);
			}
		}
		
		// Looked up after the stub is inflated; a null result is retried later by updateControls.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on either button, or on buttonsView, opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Resolved once per instance from a fixed class name string.
		if (podcastId == -1) {
			podcastId = AppUtils.getThemeId(this, "com.mivorio.dev476632.app507460.Podcast15105");
		}
		
		if (savedInstanceState != null)
		{
			// onSaveInstanceState always writes "Track", so a saved state from this screen gives
			// back the index it had, -1 included.
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		
		// The intent's TRACK_INDEX is used only when no saved index exists; onStart runs the same
		// lookup again when playlist is still null at that point.
		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = this.getIntent();
				if (intent != null) {
					int idx = intent.getIntExtra("TRACK_INDEX", -1);
					
	                playlist = Podcast15105_PlaylistManager.getCurrentPlaylist();
					
					showTrack(idx);
				}
			}
		}
		
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys then change the music stream while this screen has focus, even
		// before playback starts.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyColors for the toolbar theme's text color, so the controls match the
		// toolbar until applyHeaderColors gives a color.
		applyColors(-1);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * Skips an id already in the menu, so the same entry is never added twice when several checks
	 * below choose it.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, 0, textId);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only the header is set when the cache service or the playlist is missing; entries are
		// added only when both are there.
		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null)
		{
	        AudioItem aItem = playlist.getItem(trackIndex);
			// Remote and not yet in the cache: this branch offers download, cancel, stream, pause
			// and stop, but never plain play.
			if (aItem != null && aItem.isRemote() && !audioCacheService.isStored(getCurrentUri()))
			{
				// Example: status NONE and downloads enabled gives "download and play" and
				// "download"; status QUEUED hides both and shows "cancel download" instead.
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Stream is offered only when the status is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING and PAUSED, so a track already active or being fetched is
				// not offered twice.
				boolean showStream = false;
				if (audioCacheService != null) {
					CacheStatus status = audioCacheService.getStatus(getCurrentUri());
					if (status != CacheStatus.STREAMING &&
						status != CacheStatus.DOWNLOADING &&
						status != CacheStatus.DOWNLOADED &&
						status != CacheStatus.PLAYING &&
						status != CacheStatus.PAUSED) {
						showStream = true;
					}
				}
				if (showStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack is true only when audioService is non-null, so the calls
				// after && never run on a null service.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no service, isPlayingCurrentTrack is false, so the || short-circuits and
				// play is added without touching audioService.
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					// Pause and stop follow the same rules as in the remote branch above: pause
					// only while playing this track, stop while playing or paused.
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered for any stored file, whichever branch ran above.
			if (audioCacheService.isStored(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		// The ids 11 to 19 match those given to addMenuItem in onCreateContextMenu; any other id
		// goes to the base class.
		switch (item.getItemId())
		{
		    // Download and play: if the playlist or item is missing, nothing happens and true is
		    // returned; otherwise break leads to the shared return true at the end.
		    case 11:
		    	if (playlist != null)
		    	{
			        AudioItem aItem = playlist.getItem(trackIndex);
					if (aItem != null)
					{
						// A new notification id is made for each request and passed to
						// buildPlayPendingIntent, which gets the playlist, track index and title
						// for the play intent.
						int notificationId = IdGenerator.nextId();
						PendingIntent playIntent = Podcast15105.buildPlayPendingIntent(this, playlist, trackIndex, aItem.title, notificationId);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentUri(), false, true, playIntent);
						} else {
							// Without a bound cache service the request goes out as a
							// start-service intent; AUTOPLAY true and the pending intent carry the
							// play-after-download request.
							intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						break;
					}
		    	}
		    	return true;
		    case 12:
		    	if (audioCacheService != null)
		    	{
		    		// Queues a download without autoplay; the second argument is false here and
		    		// true in startPlayback, where the download should start playback.
		    		audioCacheService.requestDownload(getCurrentUri(), false);
		    	}
		    	else
		    	{
					intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
					this.startService(intent);
		    	}
				return true;
		    case 13:
	        	// Cancel has no intent form, so it does nothing while the cache service is not
	        	// bound.
	        	if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
	        	}
				return true;
		    case 14:
		    	// Streams even when the preference says to download first.
		    	startPlayback(PlayerType.STREAM);
		    	break;
		    case 15:
		    	startPlayback(playbackMode);
		    	break;
		    case 16:
		    	// Pause only when the service is on this track; otherwise the click is consumed
		    	// with no effect.
		    	if (isPlayingCurrentTrack()) {
		    		pausePlayback();
		    	}
		    	return true;
		    case 17:
		    	// isPlaylistActive also proves audioService is bound; the stop itself goes to the
		    	// service as a STOP intent.
		    	if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev476632.app507460.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(intent);
		    	}
				return true;
		    // Rewind seeks the service to 0 and stores 0 for the playlist's current item, which
		    // may not be the track on screen; the seek bar is reset only when it is.
		    case 18:
		    	if (isPlaylistActive()) {
					audioService.seekTo(0);
					
		            if (audioCacheService != null && playlist != null) {
		                AudioItem aItem = playlist.getCurrentItem();
		            	if (aItem != null) {
		            		audioCacheService.setProgress(aItem.uri, 0);
		            	}
		            }
		            if (getSeekBar() != null && isPlayingCurrentTrack()) {
		            	seekBar.setProgress(0);
	                	setCurrentTimeText("0:00");
		            }
		    	}
				return true;
		    case 19:
	        	// Delete goes straight to a bound cache service, or else through a DELETE intent
	        	// that starts the service.
	        	if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
	        	} else {
					intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", getCurrentUri());
					this.startService(intent);
	        	}
				return true;
		    default:
		    	return super.onContextItemSelected(item);
		}
		this.getString(R.string.Podcast15105_activity_title);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // Items are cached here so onPrepareOptionsMenu and updateMenuItems can toggle them
        // without searching the menu again.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (showShareItem) {
        	MenuItem m;
        	m = menu.findItem(R.id.share);
        	if (m != null) {
            	m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (m != null) {
					m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					m.setIcon(R.drawable.ic_share_black_24dp);
				}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        // The base class adds its common items after the episode menu has been inflated.
        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
	    switch (item.getItemId())
	    {
	        case R.id.goto_current_track:
	        	// Jumps to the index the playlist marks as current; without one a toast says why,
	        	// and true is returned either way.
	        	int msg = 0;
	        	if (playlist != null)
	        	{
		        	// getCurrentIndex returns -1 when nothing is current, which leads to the
		        	// no_current_track toast.
		        	int pos = playlist.getCurrentIndex();
		        	if (pos != -1)
		        	{
		                showTrack(pos);
		                
		        		return true;
		        	}
		        	
		        	msg = R.string.no_current_track;
	        	}
	        	else
	        	{
	        		msg = R.string.error_no_playlist;
	        	}
	        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	        	return true;
	        case R.id.stop:
	        	// Same stop rule as context item 17.
	        	if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev476632.app507460.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(intent);
	        	}
	        	return true;
	        case R.id.rewind:
		    	// Same as context item 18: seek to 0, store 0 for the current item, reset the bar
		    	// only if this screen shows the service's track.
		    	if (isPlaylistActive()) {
					audioService.seekTo(0);

		            if (audioCacheService != null && playlist != null) {
		                AudioItem aItem = playlist.getCurrentItem();
		            	if (aItem != null) {
		            		audioCacheService.setProgress(aItem.uri, 0);
		            	}
		            }
		            
		            if (getSeekBar() != null && isPlayingCurrentTrack()) {
		            	seekBar.setProgress(0);
	                	setCurrentTimeText("0:00");
		            }
		    	}
	        	return true;
	        case R.id.download:
	        	// Same as context item 12.
	        	if (audioCacheService != null) {
	        		audioCacheService.requestDownload(getCurrentUri(), false);
	        	} else {
					intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
					this.startService(intent);
	        	}
				return true;
	        case R.id.cancel_download:
	        	// Same as context item 13: no effect without a bound cache service.
	        	if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
	        	}
				return true;
	        case R.id.delete:
	        	if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
	        	} else {
					intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", getCurrentUri());
					this.startService(intent);
	        	}
	        	return true;
	        case R.id.share:
	        	// The shared text is title, then optional details in parentheses, then the URI.
	        	// Example: title T, author A, no artist, and a date that parses to D gives "T (A,
	        	// D) uri".
	        	String linkText = "";
	        	String title = getTitle().toString();
		        if (playlist != null)
		        {
			        AudioItem aItem = playlist.getItem(trackIndex);
					if (aItem != null)
					{
						String t = aItem.title;
						String author = aItem.album;
						String artist = aItem.artist;
						String pubDate = aItem.year;

						// Empty strings count as missing, so a blank author or artist adds no
						// separator.
						boolean hasAuthor = (author != null && author.length() > 0);
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
						
						if (hasAuthor || hasArtist || hasPubDate) {
							t = t + " (";
							if (hasAuthor) {
								t += author;
								if (hasArtist) {
									t += ", " + artist;
								}
								if (hasPubDate) {
						            // A date that DateParser cannot parse is left out, and the
						            // rest of the parentheses stay as built.
						            Date d = DateParser.parse(pubDate);
						            if (d != null) {
										String s = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										t += ", " + s;
						            }
								}
							} else if (hasArtist) {
								t += artist;
								if (hasPubDate) {
					            	Date d = DateParser.parse(pubDate);
						            if (d != null) {
										String s = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						            	t += ", " + s;
					            	}
								}
							} else if (hasPubDate) {
				            	Date d = DateParser.parse(pubDate);
					            if (d != null) {
									String s = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									t += s;
				            	}
							}
							t += ")";
						}
						
						t += " ";
						t += aItem.uri;
						
						linkText = t;
					}
					// Whenever a playlist exists, the window title is replaced by the link text;
					// the plain title is shared only when playlist is null.
					title = linkText;
		        }
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// listening_to is a format string that takes the built text as its argument.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
	        case R.id.preferences:
	            intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
	            return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item is shown only when the screen's playlist is the service's, a current index
		// exists and it differs from trackIndex. Example: service on index 3 while the screen
		// shows 1 makes it visible.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean visible = false;
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				if (isCurrent && pos != -1 && pos != trackIndex) {
					visible = true;
				}
				gotoCurrentItem.setVisible(visible);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		// Without downloads, a bound cache service or a playlist, all three cache items are
		// hidden.
		if (!downloadEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		else
		{
			String fromUri = getCurrentUri();
			
	        AudioItem aItem = playlist.getItem(trackIndex);
			// A track is downloadable when its item is remote and the cache does not store its
			// URI; local items never show download or cancel.
			boolean isDownloadable = (aItem != null && aItem.isRemote() && !audioCacheService.isStored(fromUri));
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(fromUri));
			}
			if (cancelDownloadItem != null)
			{
				// Here cancel is also shown for a QUEUED track, since isQueuedOrDownloading is
				// used.
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isStored(getCurrentUri()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or no item at
	 * trackIndex. The receivers reject empty extras before comparing, so an empty result never
	 * matches a broadcast.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
	        AudioItem aItem = playlist.getItem(trackIndex);
			if (aItem != null)
			{
				return aItem.uri;
			}
		}
		return "";
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    
	    // Read back in onCreate under the same key.
	    outState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null)
		{
            // The playlist comes from the manager's static current playlist; it may still be null
            // here and be set later by audioConnection.
            playlist = Podcast15105_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			int idx = -1;

			// A restored or earlier index wins over the intent's TRACK_INDEX; the intent is read
			// only when trackIndex is -1.
			if (trackIndex != -1)
			{
				idx = trackIndex;
				// The services are usually not bound yet, so showTrack skips cache status and
				// saved progress; cacheConnection fills them in when it connects.
				showTrack(idx);
			}
			else
			{
				Intent intent = this.getIntent();
				if (intent != null)
				{
					idx = intent.getIntExtra("TRACK_INDEX", -1);
					if (idx != -1) {
						showTrack(idx);
					}
				}
			}
		}
		
		// Read on each start, so a preference change takes effect when the user comes back to this
		// screen.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested)
		{
			// Set before bindService so a repeated start does not bind again; onStop clears it
			// even if the connection never arrived.
			bindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			// Player type 2 is the same value this class writes in PLAY intents and compares in
			// STATE_CHANGED broadcasts.
			intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			// When already bound, the two cache files are selected and preloaded again, the same
			// calls cacheConnection makes on connect.
			if (audioCacheService != null)
			{
	            audioCacheService.selectCache("audio_cache.dat");
	            audioCacheService.preload("Podcast15105_cache.dat");
			}
		}
		
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null, so there is one registration per start.
		if (audioServiceReceiver == null)
		{
	        IntentFilter filter =
	                new IntentFilter("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev476632.app507460.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}
		
		if (fileDownloaderReceiver == null)
		{
	        IntentFilter filter =
	                new IntentFilter("com.mivorio.dev476632.app507460.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver();
	        if (fileDownloaderReceiver != null) {
	            broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
	        }
		}
		
		if (audioCacheServiceReceiver == null)
		{
	        IntentFilter filter =
	                new IntentFilter("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED");
	        filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED");
	        filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADING");
	        filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheServiceReceiver != null) {
	            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
	        }
		}
		
		// Finds the seek bar again, since onStop cleared the cached reference.
		setupSeekBar();
	}
	
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            final String action = i.getAction();
            // Progress extras count bytes; only broadcasts for the shown URI update this screen.
            if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                	if (fromUri.equals(getCurrentUri()))
                	{
	            		long progress = i.getLongExtra("com.mivorio.dev476632.app507460.extra.PROGRESS_BYTES", 0);
	            		long totalBytes = i.getLongExtra("com.mivorio.dev476632.app507460.extra.TOTAL_BYTES", 0);
	            		
	            		// A total of 0, which is also the default when the extra is missing, means
	            		// the size is unknown, so only the byte count is shown and the bar is left
	            		// unchanged.
	            		if (totalBytes > 0) {
	            			String msg = c.getString(R.string.downloading_x_of_y_bytesize);
	                		String text = TimeFormatter.formatByteProgress(c, progress, totalBytes, msg);
	                		setStatusMessage(text);
	                		
	                		// Both values go through the same conversion, so the bar's max and
	                		// progress stay on one scale.
	                		int intProgress = TimeFormatter.toProgressValue(progress);
	                		int intTotal = TimeFormatter.toProgressValue(totalBytes);
	                    	
	                    	if (downloadProgress == null) {
	                    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	                    	}
	                    	if (downloadProgress != null) {
	                    		downloadProgress.setMax(intTotal);
	                    		downloadProgress.setProgress(intProgress);
	                    		// The bar stays visible while the converted progress is below the
	                    		// total and hides once they are equal.
	                    		downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
	                    	}
	                	} else {
	            			String msg = c.getString(R.string.downloading_x_bytesize);
	                		String text = TimeFormatter.formatByteCount(c, progress, msg);
	                		setStatusMessage(text);
	                	}
	            		
	            		updateMenuItems();
                	}
                }
            }
            else if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                	if (fromUri.equals(getCurrentUri()))
                	{
	            		// Cancel and error both hide the progress bar and refresh the menus so
	            		// download can be offered again.
	            		updateStatusText(CacheStatus.CANCELLED);
	            		hideDownloadProgress();
	            		updateMenuItems();
                	}
                }
            }
            else if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                	if (fromUri.equals(getCurrentUri()))
                	{
                		String error = i.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
                		// A non-empty error text is shown in the error_message format; otherwise
                		// the generic ERROR status label is used.
                		if (error != null && error.length() > 0) {
                			String msg = c.getString(R.string.error_message, error);
                			setStatusMessage(msg);
                		} else {
                			updateStatusText(CacheStatus.ERROR);
                		}
	            		hideDownloadProgress();
	            		updateMenuItems();
                	}
                }
            }
        }
    }
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            final String action = i.getAction();
            if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
                if (fileName != null)
                {
                	// Only loads of the two cache files this screen selects and preloads trigger a
                	// menu refresh.
                	if (fileName.equals("audio_cache.dat") || 
                		fileName.equals("Podcast15105_cache.dat")) {
                    	updateMenuItems();
                	}
                }
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                	// DOWNLOADING only changes menu visibility here; byte progress comes from
                	// FileDownloaderReceiver.
                	if (fromUri.equals(getCurrentUri()))
                	{
                    	updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED".equals(action) || 
            		 "com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                	// Both a finished download and an already cached file leave the shown track
                	// marked DOWNLOADED.
                	if (fromUri.equals(getCurrentUri()))
                	{
                		hideDownloadProgress();
                    	updateMenuItems();
                		updateStatusText(CacheStatus.DOWNLOADED);
                		
                		if (audioCacheService != null && playlist != null)
                		{
                			int progress = -1;
                			
                			// The position is read only while the service is on this track, so the
                			// position saved for another track is not overwritten.
                			if (isPlayingCurrentTrack()) {
            					progress = audioService.getPosition();
                			}
                			
                    		if (progress != -1) {
                    			// progress stays -1 unless the service is on this track. In that
                    			// case only the status is stored, and the saved position is left
                    			// as is.
                    			audioCacheService.setProgressStatus(fromUri, progress, CacheStatus.DOWNLOADED);
                    		} else {
                    			audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    		}
                		}
                    }
                }
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                	if (fromUri.equals(getCurrentUri()))
                	{
                		// The "deleted" text stays for 4.5 seconds, then the runnable shows the
                		// status that holds at that moment.
                		setStatusMessage(c.getString(R.string.status_deleted));
                		if (handler != null) {
                			handler.postDelayed(new Runnable() {
        						@Override
        						public void run() {
        							// The runnable reads the fields when it runs, so it uses
        							// whichever services are bound then and does nothing for a
        							// service that was unbound in between.
        							if (audioService != null) {
        								if (audioService.isPlaying()) {
        									updateStatusText(CacheStatus.PLAYING);
        								} else if (audioService.isPaused()) {
        									updateStatusText(CacheStatus.PAUSED);
        								} else if (audioCacheService != null) {
        									// Neither playing nor paused, so the cached status of
        									// the shown URI decides the label.
        									updateStatusText(audioCacheService.getStatus(getCurrentUri()));
        								}
        							} else if (audioCacheService != null) {
        								updateStatusText(audioCacheService.getStatus(getCurrentUri()));
        							}
        							updateMenuItems();
        						}
        					}, 4500);
                		}
                		// The toast appears at once, while the status refresh waits for the delay.
                		Toast.makeText(Podcast15105_Episode.this, c.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                	}
                }
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                	if (fromUri.equals(getCurrentUri()))
                	{
                		updateStatusText(CacheStatus.CANCELLED);
                		updateMenuItems();
                	}
                }
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR".equals(action))
            {
                // ERROR and STATUS_CHANGE broadcasts give the URI in the FILE extra, not in
                // FROM_URI.
                String fromUri = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FILE");
                if (fromUri != null && fromUri.length() > 0)
                {
                	if (fromUri.equals(getCurrentUri()))
                	{
                		String error = i.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
                		if (error != null && error.length() > 0) {
                			String msg = c.getString(R.string.error_message, error);
                			setStatusMessage(msg);
                		} else {
                			updateStatusText(CacheStatus.ERROR);
                		}
                		updateMenuItems();
                	}
                }
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileName = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FILE");
                if (fileName != null && fileName.length() > 0)
                {
                	if (fileName.equals(getCurrentUri()))
                	{
                		String sStatus = i.getStringExtra("com.mivorio.dev476632.app507460.extra.STATUS");
                		if (sStatus != null) {
                    		// Enum.valueOf throws IllegalArgumentException for a name that is not
                    		// a CacheStatus constant.
                    		CacheStatus status = CacheStatus.valueOf(sStatus);
                    		updateStatusText(status);
                    		updateMenuItems();
                		}
                    }
                }
            }
        }
    }
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// Called while audioCacheService is still set, so the save request gets the bound
		// instance, or null if the cache never connected.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbinds when a bind was only requested too, because bindService registered the
		// connection even if onServiceConnected never ran.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
			// Cleared by hand because unbinding here does not lead to onServiceDisconnected.
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Cached views are dropped so later lookups find them again; seekBar being null also ends
		// the progressUpdater loop at its next tick.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
	    if (intent != null) {
	        // Replacing the intent lets a later onStart that reads getIntent see the new
	        // TRACK_INDEX.
	        setIntent(intent);
	        
	        Playlist playlist = Podcast15105_PlaylistManager.getCurrentPlaylist();
        	// The current playlist is kept when the manager has none.
        	if (playlist != null) {
        		this.playlist = playlist;
        	}
        	
    		int idx = intent.getIntExtra("TRACK_INDEX", -1);
    		if (idx != -1) {
    			// An intent with no TRACK_INDEX leaves the shown track as it is.
    			showTrack(idx);
    		}
	    }
	}
	
	/**
	 * All three status checks return false while the cache service is not bound, so download and
	 * cancel stay hidden then.
	 */
	private boolean isDownloading(String path) {
		if (audioCacheService == null) return false;
		return (audioCacheService.getStatus(path) == CacheStatus.DOWNLOADING);
	}
	
	private boolean isQueuedOrDownloading(String path) {
		if (audioCacheService == null) return false;
		CacheStatus status = audioCacheService.getStatus(path);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	
	private boolean canDownload(String path) {
		if (audioCacheService == null) return false;
		CacheStatus status = audioCacheService.getStatus(path);
		// Example: NONE, CANCELLED or PAUSED allow a download; QUEUED, DOWNLOADING, DOWNLOADED or
		// PLAYING do not.
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}
	
	/**
	 * Fills every episode view from playlist item trackIndex, then refreshes cache status, saved
	 * progress, total time, menus and controls; when there is no item at that index nothing
	 * changes and the old trackIndex stays.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
	        if (audioItem != null)
	        {
	        	this.trackIndex = trackIndex;
	        	
	        	String title = audioItem.title;
	        	String description = audioItem.description;
	        	String pubDate = "";
	        	if (audioItem.year != null && audioItem.year.length() > 0)
	        	{
	        		Date itemDate = DateParser.parse(audioItem.year);
	            	Date currentDate = new Date();
	            	if (itemDate != null) {
	            		// A parseable date is shown relative to now, with minute resolution and
	            		// abbreviated units; an unparseable one is shown as the raw string.
	            		pubDate = (DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
	            	} else {
	            		pubDate = audioItem.year;
	            	}
	        	}

	        	TextView tv = (TextView) findViewById(R.id.title_text);
	        	if (tv != null) {
	        		tv.setText(title);
	        	}
	        	
	        	tv = (TextView) findViewById(R.id.track_text);
	        	if (this.trackIndex != -1 && playlist != null) {
	        		// The shown number is one-based: index 0 in a playlist of 10 reads as "1" of
	        		// "10".
	        		String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
	            	if (tv != null) {
	            		tv.setText(trackText);
	            		tv.setVisibility(View.VISIBLE);
	            	}
	        	} else {
	            	if (tv != null) {
	            		tv.setVisibility(View.GONE);
	            	}
	        	}

        		tv = (TextView) findViewById(R.id.date_text);
	        	// An empty date hides the date line instead of leaving a blank row.
	        	if (pubDate != null && pubDate.length() > 0) {
	            	if (tv != null) {
	            		tv.setText(pubDate);
	            		tv.setVisibility(View.VISIBLE);
	            	}
	        	} else {
	            	if (tv != null) {
	            		tv.setVisibility(View.GONE);
	            	}
	        	}
	        	
	        	tv = (TextView) findViewById(R.id.description_text);
	        	if (tv != null) {
	        		// A null description is replaced by the no_description text; an empty string
	        		// is shown as it is.
	        		if (description == null) {
	        			description = this.getString(R.string.no_description);
	        		}
	        		tv.setText(description);
	        	}
	        	
	        	TextView tvHeading = (TextView) findViewById(R.id.artist_heading);
	        	View line = findViewById(R.id.artist_line);
	        	TextView tvNames = (TextView) findViewById(R.id.artist_text);
	        	
	        	String artistNames = "";
	        	// artistNames is assigned the empty string just above, so the else branch runs and
	        	// the artist heading, line and names are hidden.
	        	if (artistNames.length() > 0) {
	            	if (tvHeading != null) {
	            		tvHeading.setVisibility(View.VISIBLE);
	            	}
	            	if (line != null) {
		            	line.setVisibility(View.VISIBLE);
	            	}
	            	if (tvNames != null) {
	            		tvNames.setText(artistNames);
	            		tvNames.setVisibility(View.VISIBLE);
	            	}
	        	} else {
	            	if (tvHeading != null) {
	            		tvHeading.setVisibility(View.GONE);
	            	}
	            	if (line != null) {
		            	line.setVisibility(View.GONE);
	            	}
	            	if (tvNames != null) {
	            		tvNames.setVisibility(View.GONE);
	            	}
	        	}
	        	
	        	String path = audioItem.uri;
	        	updateCacheStatus(path);
	        	
	        	CacheStatus status = getCacheState(path);
	        	// Without a bound cache, getCacheState returns NONE, so the progress bar is hidden
	        	// too.
	        	if (status != CacheStatus.DOWNLOADING) {
	        		hideDownloadProgress();
	        	}
	        	
	    		restoreSavedProgress(path);

	    		int seconds = audioItem.duration;
	    		if (seconds > 0) {
	    			String s = TimeFormatter.formatSeconds(seconds);
	    			setTotalTimeText(s);
	    			if (getSeekBar() != null) {
	    				// The item's duration is in seconds and the bar counts milliseconds, so 90
	    				// seconds gives a max of 90000.
	    				int duration = seconds * 1000;
	    				seekBar.setMax(duration);
	    			}
	    		}
	    		
		        updateGotoItem();
		        updateMenuItems();
				// Brings the play and pause buttons, blink and status in line with the service
				// when it is bound.
				syncWithService();
				
		    	final String screenName = this.getString(R.string.Podcast15105_activity_title);
		    	final String customDimension = "Podcast (" + AppUtils.getAppName(this, podcastId) + ")";
	        }
		}
	}
	
	/**
	 * NONE means unknown, for example before the cache service connects; resolveCacheState treats
	 * it as "use the fallback".
	 */
	private CacheStatus getCacheState(String path) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(path);
		} else {
			return CacheStatus.NONE;
		}
	}
	
	private boolean isCurrentTrack(String path) {
		// Null or empty paths never match, so broadcasts without a FILE extra are ignored.
		return (path != null && path.length() > 0 && path.equals(getCurrentUri()));
	}
	
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean newVisible = false;
			// The goto item is shown only when the service is on this playlist but on another
			// track; setVisible and a menu rebuild happen only when visibility changes.
			if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isAtCurrentTrack()) {
				newVisible = true;
			}
			if (visible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void updateMenuItems()
	{
		// Collects every change so the options menu is rebuilt at most once per call.
		boolean invalidateOptionsMenu = false;
		
		if (audioCacheService != null && playlist != null)
		{
			String fromUri = getCurrentUri();
			
			boolean isDownloadable = false;
			AudioItem aItem = playlist.getItem(trackIndex);
			if (aItem != null) {
				isDownloadable = (aItem.isRemote() && !audioCacheService.isStored(fromUri));
			}
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = isDownloadable && canDownload(fromUri);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Only DOWNLOADING shows cancel here; the rebuild it triggers runs
				// onPrepareOptionsMenu, which also counts QUEUED, so that method sets the final
				// visibility.
				boolean newVisible = isDownloadable && isDownloading(fromUri);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isStored(getCurrentUri());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidateOptionsMenu = true;
				}
			}
		}
		else
		{
			// With no cache service or playlist, each visible item is hidden and a rebuild is
			// requested.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
		}
		
		if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}
	
	private void hideDownloadProgress()
	{
		// Same lazy lookup as in FileDownloaderReceiver, sharing the cached downloadProgress
		// field.
		if (downloadProgress == null) {
    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    	}
    	if (downloadProgress != null) {
    		downloadProgress.setVisibility(View.GONE);
    	}
	}
	
	private void updateCacheStatus(String path)
	{
		if (audioCacheService != null)
		{
			// Without a bound cache the status text is left as it was.
			CacheStatus status = audioCacheService.getStatus(path);
			updateStatusText(status);
		}
	}
	
	private void restoreSavedProgress(String path)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(path);
			// Only a positive saved position is applied; 0 leaves the bar and time text as they
			// were.
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
            	setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}
	
	/**
	 * Pulls the state straight from the bound service; the STATE_CHANGED branch of
	 * AudioServiceReceiver applies the same steps, so a change here should be matched there.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			updateControls(audioService.isPlaying());
			
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
    			// On Playing, setupSeekBar reads duration and position and restarts the
    			// once-per-second progressUpdater.
    			setupSeekBar();
    			stopBlink();
    			
    			String path = getCurrentUri();
				// A known cache state replaces PLAYING in the label; example: a cached file shows
				// DOWNLOADED while it plays.
				CacheStatus status = resolveCacheState(path, CacheStatus.PLAYING);
				updateStatusText(status);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
    			startBlink();
    			
    			updateStatusText(CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
    			// Stopped clears the bar to 0 and the time to 0:00 and ends the blink.
    			resetProgress();
    			stopBlink();
    			
    			String path = getCurrentUri();
				CacheStatus status = resolveCacheState(path, CacheStatus.STOPPED);
    			updateStatusText(status);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopBlink();
				
				if (playlist != null)
				{
			        AudioItem aItem = playlist.getItem(trackIndex);
					// Buffering is shown only for remote items that are not in the cache; local
					// and cached items leave the status as it was.
					if (aItem != null && aItem.isRemote() && (audioCacheService == null || !audioCacheService.isStored(aItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	private void updateStatusText(CacheStatus status)
	{
		if (statusText == null) {
			statusText = ((TextView) findViewById(R.id.status_text));
    	}
    	if (statusText != null)
    	{
	    	// STOPPED and READY clear the status line instead of showing a label.
	    	if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
	    		statusText.setText("");
	    	} else {
	    		// Other statuses show their own localized label.
	    		statusText.setText(status.getLabel(this));
	    	}
    	}
	}
	
	private void setStatusMessage(String message)
	{
		if (statusText == null) {
			statusText = ((TextView) findViewById(R.id.status_text));
    	}
    	if (statusText != null)
    	{
    		statusText.setText(message);
    	}
	}
	
	private CacheStatus resolveCacheState(String path, CacheStatus status)
	{
		// Example: cache status NONE with fallback PLAYING gives PLAYING; cache status DOWNLOADING
		// gives DOWNLOADING.
		CacheStatus resolved = getCacheState(path);
		if (resolved != CacheStatus.NONE) return resolved;
		return status;
	}
	
	private void updateControls(boolean playing)
	{
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			// Tapping the whole button area pauses while playing and plays otherwise, matching the
			// visible button.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			// Exactly one of play and pause is visible for each state.
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service)
	    {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// If the binder holds no service, the method returns with serviceBound still false, so
			// onStop unbinds only because bindRequested is set.
			if (audioService == null) {
				return;
			}
			
			serviceBound = true;
			setupSeekBar();
			
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service takes this screen's playlist and player type 2 at once.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Adopting the service's instance keeps the current index and state the
					// service changes visible here.
					playlist = currentPlaylist;
				} else {
					// Only replace the service's playlist while it is idle
					if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
						currentPlaylist.state != AudioService.PlaybackState.Playing && 
						currentPlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// Rebuilds the menu so the goto and cache items reflect the connected service.
				supportInvalidateOptionsMenu();
				
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					// Returning to a paused episode starts the blink at once, without waiting for
					// a STATE_CHANGED broadcast.
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem aItem = playlist.getCurrentItem();
						if (aItem != null && aItem.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			} else {
				// With no playlist of its own yet, this screen adopts the service's playlist only
				// when that playlist was set for player type 2 by this class. The class name must
				// match exactly or contain ownerName.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String cName = Podcast15105_Episode.this.getClass().getName();
						if (cName.equals(currentPlaylist.episodeActivity) || cName.contains(currentPlaylist.ownerName)) {
				            playlist = currentPlaylist;
				            showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name)
	    {
			// bindRequested stays true, so onStart will not rebind; onStop still unbinds the
			// connection.
			serviceBound = false;
			audioService = null;
		}
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service)
	    {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheServiceBound = true;
				
				if (audioCacheService != null)
				{
		            // Selects the shared cache file and preloads this podcast's file; the LOADED
		            // broadcast that may follow triggers updateMenuItems.
		            audioCacheService.selectCache("audio_cache.dat");
		            audioCacheService.preload("Podcast15105_cache.dat");

	                if (playlist != null) {
		                AudioItem aItem = playlist.getItem(trackIndex);
		                if (aItem != null) {
		    				updateCacheStatus(aItem.uri);
			                boolean isCurrentTrackLoaded = false;
			                // When the service is already on this track, its live position comes
			                // through setupSeekBar and progressUpdater, so the saved position is
			                // not restored over it.
			                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			                	isCurrentTrackLoaded = true;
			                }
		                	if (!isCurrentTrackLoaded) {
		    					restoreSavedProgress(aItem.uri);
		                	}
		                }

		                // Runs only when a playlist exists; the menus can now reflect the real
		                // cache status.
		                Podcast15105_Episode.this.updateMenuItems();
	                }
				}
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name)
	    {
			cacheServiceBound = false;
			audioCacheService = null;
    	}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            final String action = i.getAction();
            if ("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED".equals(action))
            {
                String sState = i.getStringExtra("com.mivorio.dev476632.app507460.extra.STATE");
                int playerType = i.getIntExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = i.getParcelableExtra("com.mivorio.dev476632.app507460.extra.CURRENT_ITEM");
				// A state change is applied only when it is for player type 2, the playlist's
				// current index is the shown track and the broadcast item is the same item.
				// Example: the service starts track 4 while the screen shows 2, so the else branch
				// resets the bar, shows play and stops the blink.
				if (playerType == 2 && playlist != null &&
					currentItem != null && playlist.getCurrentIndex() == trackIndex && 
					currentItem.isSameAs(playlist.getCurrentItem())) {
                	// Enum.valueOf throws NullPointerException when the STATE extra is missing and
                	// IllegalArgumentException for an unknown name.
                	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
	                updateControls(state == AudioService.PlaybackState.Playing);
	                
	            	if (state == AudioService.PlaybackState.Playing)
	            	{
	        			setupSeekBar();
	        			stopBlink();
	        			
	        			String path = getCurrentUri();
	        			CacheStatus status = resolveCacheState(path, CacheStatus.PLAYING);
	        			updateStatusText(status);
	            	}
	            	else if (state == AudioService.PlaybackState.Paused)
	            	{
	        			startBlink();
	        			
	        			updateStatusText(CacheStatus.PAUSED);
	            	}
	            	else if (state == AudioService.PlaybackState.Stopped)
	            	{
	        			resetProgress();
	        			stopBlink();
	        			
	        			String path = getCurrentUri();
	        			CacheStatus status = resolveCacheState(path, CacheStatus.STOPPED);
	        			updateStatusText(status);
	            	}
	            	else if (state == AudioService.PlaybackState.Preparing)
	            	{
	        			stopBlink();
	        			
	        			if (playlist != null)
	        			{
		                	AudioItem aItem = playlist.getItem(trackIndex);
		        			if (aItem != null && aItem.isRemote() && (audioCacheService == null || !audioCacheService.isStored(aItem.uri))) {
		        				setStatusMessage(getString(R.string.buffering));
		        			}
	        			}
	            	}
	            	
	                // Only Playing re-checks the goto item.
	                if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Playing) {
	                    updateGotoItem();
	                }
				}
				else
				{
					resetProgress();
	    			updateControls(false);
	    			stopBlink();
				}
            }
            else if ("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED".equals(action))
            {
                String path = i.getStringExtra("com.mivorio.dev476632.app507460.extra.FILE");
                // Positions are shown and stored only for the shown track; the value is written to
                // the cache on every broadcast.
                if (isCurrentTrack(path))
                {
	            	int seekPosition = i.getIntExtra("com.mivorio.dev476632.app507460.extra.SEEK_POSITION", 0);
	            	if (getSeekBar() != null) {
	            		seekBar.setProgress(seekPosition);
	                	setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
	            	}
	            	if (audioCacheService != null) {
	            		audioCacheService.setProgress(path, seekPosition);
	            	}
                }
            }
            else if ("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED".equals(action))
            {
                int pos = i.getIntExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", -1);
                // Only a new index re-renders, so repeated broadcasts for the shown track do
                // nothing.
                if (pos != trackIndex) {
                	showTrack(pos);
                }
            }
            else if ("com.mivorio.dev476632.app507460.broadcast.ERROR".equals(action))
            {
				// Errors are shown only while bound; the label is the generic ERROR status.
				if (audioService != null)
				{
					updateStatusText(CacheStatus.ERROR);
				}
            }
        }
    }
	
	private void startBlink() {
		if (blinker != null) {
			// Starts the timer whose runnable toggles the current time.
			blinker.start();
		}
	}
	
	private void stopBlink() {
		// Without the time view the blinker keeps running; otherwise it stops and the text is left
		// visible, not hidden mid-blink.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True when the service holds this screen's playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isAtCurrentTrack() {
		// Compares the playlist's own current index, so it can be true with no bound service.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * True only when the service holds this playlist and its current track index is the shown
	 * track.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * The seek bar is the source of the resume position that startPlayback sends as SEEK_TO; 0
	 * when the bar is missing.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends when the bar is gone, the service is unbound, or it is neither playing
			// nor paused.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	        	// For another track the bar is left untouched, but the loop still goes on while
	        	// the service plays.
	        	boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
				if (isCurrentTrack)
	        	{
	        		int position = audioService.getPosition();
	        		if (position > 0) {
	        			seekBar.setProgress(position);
	        			setCurrentTimeText(TimeFormatter.formatTime(position));
	        		} else {
	        			seekBar.setProgress(0);
	                	setCurrentTimeText("0:00");
	        		}
	        	}
				
				if (audioService.isPlaying())
				{
					// Re-posts itself every 1000 ms only while playing, so a pause stops the
					// updates after one more tick.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	private void resetProgress()
	{
    	if (seekBar == null) {
    		// Finds the bar if it is not cached yet; the time text is reset to 0:00 even when
    		// there is no bar.
    		seekBar = ((SeekBar) findViewById(R.id.seekbar));
    	}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
    	setCurrentTimeText("0:00");
	}
	
	private void setupSeekBar()
	{
		// Always looked up again, so a bar created after a layout change is picked up.
		seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
		
		if (seekBar != null)
    	{
			if (audioService != null)
			{
				boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	        	boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

	        	// Only a prepared service on this track can give a duration and position;
	        	// otherwise the cached position is used.
	        	if (audioService.isPrepared() && isCurrentTrack)
	        	{
		    		seekBar.setMax(audioService.getDuration());
		    		
		    		int position = audioService.getPosition();
	        		if (position > 0) {
		    			seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.formatTime(position));
	        		} else {
		    			seekBar.setProgress(0);
		            	setCurrentTimeText("0:00");
	        		}

	        		int duration = audioService.getDuration();
	            	// A duration of 0 or less is shown as 0:00.
	            	setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
		    		
		    		if (audioService.isPlaying()) {
		    			// Starts the once-per-second updates; progressUpdater keeps posting itself
		    			// while playing.
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
	        	}
	        	else
	        	{
	        		AudioItem aItem = null;
	        		if (playlist != null) {
		                aItem = playlist.getItem(trackIndex);
	        		}
	        		if (audioCacheService != null && aItem != null) {
	        			int progress = audioCacheService.getProgress(aItem.uri);
	        			// The saved cache position lets a paused or finished episode show where it
	        			// will resume.
	        			if (progress > 0) {
							seekBar.setProgress(progress);
			    			
			            	setCurrentTimeText(TimeFormatter.formatTime(progress));
		    			} else {
		    				seekBar.setProgress(0);
		    				setCurrentTimeText("0:00");
		    			}
	        		} else {
	        			seekBar.setProgress(0);
	        		}
	        	}
	        	// The listener is attached only once the audio service is bound, so drags before
	        	// that do not seek or save.
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser keeps the updater's own setProgress calls from seeking the
						// service back to where it already is.
						if (fromUser && audioService != null) {
							boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				        	boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
				        	// The service seeks only when it is on this track; otherwise the new
				        	// position is just saved, and the next play sends it as SEEK_TO.
				        	if (isCurrentTrack) {
				        		audioService.seekTo(progress);
				        	}
			            	setCurrentTimeText(TimeFormatter.formatTime(progress));
			            	
			            	if (audioCacheService != null) {
			    				audioCacheService.setProgress(getCurrentUri(), progress);
			    			}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
	        	// The controls show pause only when this track is the one playing.
	        	boolean isPlaying = (audioService.isPlaying() && isCurrentTrack);
	        	updateControls(isPlaying);
			}
		}
	}
	
	private void setCurrentTimeText(String timeText)
	{
		// Looked up lazily and then cached; the blink runnable reads the same field.
		if (currentTimeText == null) {
    		currentTimeText = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null) {
    		currentTimeText.setText(timeText);
    	}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeText == null) {
    		totalTimeText = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeText != null) {
    		totalTimeText.setText(timeText);
    	}
	}

	private SeekBar getSeekBar() {
		// Cached after the first lookup; onStop sets it back to null.
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private void startAudioService(Intent intent)
	{
		// Started before binding, so the service keeps playing after onStop unbinds.
		startService(intent);
		if (!serviceBound)
		{
			// Already bound means the seek bar can be set up right away; otherwise audioConnection
			// does it on connect.
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}
	
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
        	boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
			if (isCurrentTrack) {
				// The cache status is set to PAUSED before the PAUSE intent goes out, so menus
				// built in between already see it.
				if (audioCacheService != null) {
					String uri = getCurrentUri();
					audioCacheService.setStatus(uri, CacheStatus.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	private void startPlayback(PlayerType playerType)
	{
		// Nothing happens without a playlist or with an index the playlist rejects.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// The service is given this playlist and player type 2 before the PLAY intent, so the
		// TRACK_INDEX extra refers to it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
		}
		
		AudioItem aItem = playlist.getItem(trackIndex);
		if (aItem == null) {
			return;
		}
		
		// Local files and assets play at once from the seek bar position, even without a cache
		// service.
		if (aItem.isLocalFile() || aItem.isAsset())
		{
			Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
			// The start position comes from the seek bar and is saved to the cache, so a later
			// visit resumes there.
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setProgress(aItem.uri, position);
			}
			updateStatusText(CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}
		
		// Live streams and non-remote items other than local files and assets get no action here.
		if (aItem.type.isLiveStream() || !aItem.isRemote()) {
			return;
		}
		
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		// A cached file plays from the cache; the label is STREAMING only when the service reports
		// it is streaming the shown track.
		if (audioCacheService.isStored(aItem.uri))
		{
			Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", position);
			audioCacheService.setProgress(aItem.uri, position);
			updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}
		
		// Stream mode plays the remote URI directly; the label is PLAYING only when the service
		// reports local playback of the shown track.
		if (playerType == PlayerType.STREAM)
		{
			Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", position);
			audioCacheService.setProgress(aItem.uri, position);
			updateStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
			startAudioService(intent);
			return;
		}
		
		// Any other mode downloads first: requestDownload with true asks for playback after the
		// download, starting from the saved seek position.
		if (canDownload(aItem.uri))
		{
			String path = aItem.uri;
			if (path != null && path.length() > 0) {
				// Downloads need external storage; without it a toast explains and nothing is
				// queued.
				if (FileUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(aItem.uri, getSeekPosition());
					// A false return means the download could not start, and a toast says so.
					if (!audioCacheService.requestDownload(path, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
}
