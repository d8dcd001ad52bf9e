/*
 * Starts a local HTTP server serving stubs/feedhost once for the whole class. Against it, the
 * tests check that Playlist.Builder expands tracks typed "podcast" by fetching their feed and
 * takes "file" tracks as they are, and that unreachable, unreadable or cancelled builds yield
 * null. They also check that PlaylistLoader round-trips a playlist through a file, and that the
 * playlist cursor moves according to its repeat mode.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Shared by all tests: started once before the first test and stopped after the last.
     */
    private static HttpServer feedHost;

    @BeforeClass
    public static void startFeedHost() throws Exception {
        feedHost = FeedHost.start(new File("stubs/feedhost"), FeedHost.PORT);
    }

    @AfterClass
    public static void stopFeedHost() {
        // A delay of 0 stops the server without waiting for open exchanges.
        feedHost.stop(0);
    }

    /**
     * Builds a one-track playlist from the given file and type, so the type alone decides whether
     * a feed is fetched.
     */
    private static Playlist.Builder expand(String file, String type) {
        return new Playlist.Builder("Podcast15104/podcast_playlist_3", null)
                .addTracks(new String[]{file}, new String[]{"t"}, new String[]{"d"}, new String[]{type});
    }

    @Test
    public void screenArraysExpandFromTheFeedHostAndSurviveSaveAndLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The 15103 arrays are expandable, and the build below fetches their feed from the local
        // server.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast15103_track_types, R.array.Podcast15103_track_files));
        Playlist playlist = new Playlist.Builder("Podcast15103/podcast_playlist_2", null)
                .fromResources(context, R.array.Podcast15103_track_files, R.array.Podcast15103_track_titles,
                        R.array.Podcast15103_track_descriptions, R.array.Podcast15103_track_types).build();

        // The feed's three episodes, then the plain file track as it is.
        assertEquals(4, playlist.size());
        // The feed's metadata becomes the playlist's name, author, image and link.
        assertEquals("Stand-in podcast 2", playlist.name);
        assertEquals("Stand-in host 2", playlist.author);
        assertEquals("http://localhost:47632/cover.png", playlist.imageUrl);
        assertEquals("http://localhost:47632/", playlist.link);
        // ownerName matches the id's part before "/": "Podcast15103/podcast_playlist_2" gives
        // "Podcast15103".
        assertEquals("Podcast15103", playlist.ownerName);
        AudioItem first = playlist.getItem(0);
        assertEquals("Episode 1", first.title);
        assertEquals("http://localhost:47632/audio/episode1.wav", first.uri);
        assertEquals("Stand-in podcast 2", first.album);
        // year holds a date string that DateParser accepts; after loading it must come back
        // unchanged.
        assertNotNull(DateParser.parse(first.year));
        assertEquals(AudioItem.Type.REMOTE_FILE, first.type);
        assertEquals("Bonus track", playlist.getItem(3).title);

        // The cursor is moved off 0 before saving, so the saved playlist differs from a fresh one.
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).save(context, "Podcast15103_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Taken before load; the saved timestamp must fall less than 60000 ms before this moment.
        long before = System.currentTimeMillis();
        loader.load(context, "Podcast15103_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed());
        assertTrue(before - loader.timestamp < 60000);
        assertTrue(loaded.matches(playlist));
        assertEquals("Stand-in podcast 2", loaded.name);
        assertEquals(first.year, loaded.getItem(0).year);
    }

    @Test
    public void feedsThatCannotBeFetchedOrReadFailTheBuild() {
        // An unreachable feed marks the builder as failed, and build then returns null.
        Playlist.Builder missing = expand("http://localhost:47632/missing.xml", "podcast");
        assertTrue(missing.hasFailed());
        assertNull(missing.build());
        // An audio file is no feed.
        assertNull(expand("http://localhost:47632/audio/episode1.wav", "podcast").build());
        // The same url as a plain file track is taken as it is.
        assertEquals(1, expand("http://localhost:47632/audio/episode1.wav", "file").build().size());
        // Cancelling before tracks are added makes build return null even for a feed the server
        // does serve.
        Playlist.Builder cancelled = new Playlist.Builder("x/y", null);
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[]{"http://localhost:47632/podcast15102.xml"},
                new String[]{"t"}, new String[]{"d"}, new String[]{"podcast"}).build());
    }

    /**
     * A missing file surfaces as a FileNotFoundException from load.
     */
    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "none.json");
    }

    @Test
    public void cursorFollowsRepeatModes() {
        Playlist playlist = new Playlist.Builder("a/b", null).addTracks(new String[]{"u1", "u2"},
                new String[]{"1", "2"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
        // An index out of range returns null rather than throwing.
        assertNull(playlist.getItem(-1));
        playlist.setCurrentIndex(1);
        // On the last track with the builder's repeat mode, an automatic advance returns false and
        // the index stays at 1.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance succeed while staying on the same index.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a manual advance from 1 to 0, and previous from 0 wraps back to 1.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }
}
