/*
 * Drives AudioService under Robolectric by calling onStartCommand with action intents directly,
 * then checks its state and position and the local broadcasts it sends. setUp gives
 * ShadowMediaPlayer a 5000 ms length for both episodes. It records every state, track and position
 * broadcast in events as a short string. It creates AudioCacheService and registers its binder
 * before AudioService is created, so a bind to the cache made by the audio service can be
 * answered. Each send idles the main looper, so posted playback work and broadcasts finish before
 * a test asserts.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action, extra and broadcast name; the suffixes are appended to it.
     */
    private static final String P = "com.mivorio.dev476632.app507460.";
    private static final String EPISODE_1 = "http://localhost:47632/audio/episode1.wav";
    private static final String EPISODE_2 = "http://localhost:47632/audio/episode2.wav";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; the tests compare whole lists and counts, so both order and
     * duplicates count.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // The feed host's part: the episodes it serves, 5 s long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_1), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Same length as episode 1; the repeat test idles 5500 ms to pass the end of one 5000 ms
        // track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_2), new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // STATE is checked first, then TRACK_INDEX, and anything else is taken as a
                // position broadcast; one without SEEK_POSITION would record "at -1".
                if (intent.hasExtra(P + "extra.STATE")) {
                    events.add(intent.getStringExtra(P + "extra.STATE"));
                } else if (intent.hasExtra(P + "extra.TRACK_INDEX")) {
                    events.add("track " + intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
                } else {
                    events.add("at " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                }
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered before AudioService exists, so bindService calls for the cache component get
        // this binder rather than nothing.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Runs work posted while the services were created, so every test starts from a settled
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each uri doubles as its own title and description, and every track is typed "file", so the
     * builder takes the uris as they are and fetches no feed.
     */
    private Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "file");
        return new Playlist.Builder(id, null).addTracks(uris, uris, uris, types).build();
    }

    /**
     * The explicit intent's action is the prefix plus "audio.action." plus the given name, e.g.
     * "PLAY". The looper is idled afterwards because prepare and the broadcasts run as posted
     * work.
     */
    private void send(String action, Intent extras) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Player type 2 is passed through unchanged; the first test asserts getPlayerType returns it.
     */
    private static Intent play(int index) {
        return new Intent().putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 2);
    }

    @Test
    public void screenIntentsPlayPauseSeekSkipAndStop() {
        Playlist playlist = playlist("Podcast15102/podcast_playlist_1", EPISODE_1, EPISODE_2);
        service.setPlaylist(playlist);
        // SEEK_TO of 1000 ms makes playback start there, which shows up as "at 1000" right after
        // "Playing".
        send("PLAY", play(0).putExtra(P + "extra.SEEK_TO", 1000).putExtra(P + "extra.PLAYLIST_ID", playlist.id));
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlayerType());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(1000, service.getPosition());

        send("PAUSE", null);
        // Pausing records the position in the cache under the track's uri.
        assertEquals(1000, cache.getProgress(EPISODE_1));
        // seekTo is called on the service itself rather than through an intent, so the looper must
        // be idled by hand before the position broadcast arrives.
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming with the current item picks up at the 3000 ms seek point, hence "Playing", "at
        // 3000". PAUSE_IF_PLAYING then yields "Paused".
        send("PLAY_IF_PAUSED", new Intent().putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(0)));
        send("PAUSE_IF_PLAYING", null);
        // NEXT moves to index 1, which prepares, plays and reports position 0.
        send("NEXT", null);
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        send("STOP", null);
        // The full trace: start at track 0, pause, seek, resume, pause, skip to track 1, then
        // stop.
        assertEquals(Arrays.asList("track 0", "Preparing", "Playing", "at 1000", "Paused", "at 3000", "Playing", "at 3000",
                "Paused", "track 1", "Preparing", "Playing", "at 0", "Stopped"), events);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
    }

    @Test
    public void aTrackThatEndsFollowsTheRepeatMode() {
        // ONE_TRACK restarts index 1 when it ends. After switching to OFF, the next end stops
        // playback, since index 1 is the last track. "track 1" is therefore sent twice, for the
        // first start and for the replay.
        Playlist playlist = playlist("a/b", EPISODE_1, EPISODE_2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(playlist);
        send("PLAY", play(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertTrue(service.isStopped());
        assertEquals(2, events.stream().filter("track 1"::equals).count());
    }

    @Test
    public void playForAPlaylistNotHeldWaitsForItsManagerToLoadIt() {
        // Explicit intent for the playlist manager's LOAD action; the service is expected to start
        // it through the PendingIntent.
        Intent load = new Intent(P + "Podcast15102.PlaylistManager.action.LOAD").setClassName(context, P + "Podcast15102_PlaylistManager");
        PendingIntent loadIntent = PendingIntent.getService(context, IdGenerator.nextId(), load, 0);
        // PLAY names a playlist the service does not hold, so it fires the load intent and stays
        // stopped instead of playing.
        send("PLAY", play(1).putExtra(P + "extra.PLAYLIST_ID", "Podcast15102/podcast_playlist_1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", loadIntent)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Podcast15102.PlaylistManager."));
        assertTrue(shadowOf(context).getAllStartedServices().stream().anyMatch(i -> load.getAction().equals(i.getAction())));
        assertTrue(service.isStopped());
        // Delivering the loaded playlist through the static callback lets the pending play request
        // run and start index 1.
        AudioService.onPlaylistLoaded(playlist("Podcast15102/podcast_playlist_1", EPISODE_1, EPISODE_2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
    }
}
