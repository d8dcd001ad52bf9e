/*
 * Lays out a RecyclerView backed by EpisodeAdapter over a two-track playlist and a fake
 * CacheListener. It checks each row's title, description, date and status text, and checks that a
 * tap and a long press on a row reach the click listener and the context-menu creator with that
 * row's position.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpisodeAdapterTest {
    @Test
    public void rowsShowEpisodesAndRouteTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.Builder("Podcast15102/podcast_playlist_1", null).addTracks(
                new String[]{"http://h/1.mp3", "http://h/2.mp3"}, new String[]{"One", "Two"},
                new String[]{"First", "Second"}, new String[]{"file", "file"}).build();
        // Only the second item gets a date, so only its date text is checked, and only for the
        // year.
        playlist.getItem(1).year = "Mon, 01 Jun 2020 10:00:00 +0000";
        final List<String> calls = new ArrayList<>();
        // Fake cache: "2.mp3" reports DOWNLOADED with 65000 ms of progress, and any other path
        // reports NONE and -1.
        CacheListener cache = new CacheListener() {
            @Override
            public CacheItem.CacheStatus getStatus(String path) {
                return path.endsWith("2.mp3") ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.NONE;
            }

            @Override
            public int getProgress(String path) {
                return path.endsWith("2.mp3") ? 65000 : -1;
            }
        };
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new EpisodeAdapter(activity, new EpisodeAdapter.ContextMenuCreator() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, new EpisodeAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, playlist, cache, R.layout.podcast_list_row_podcast15102));
        activity.setContentView(recycler);
        // Measuring and laying out by hand makes the RecyclerView create and bind its rows.
        // Without it, getChildCount would be 0. 800 px is tall enough for both rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        View second = recycler.getChildAt(1);
        assertEquals("Two", ((TextView) second.findViewById(R.id.title_text)).getText().toString());
        assertEquals("First", ((TextView) recycler.getChildAt(0).findViewById(R.id.description_text)).getText().toString());
        assertTrue(((TextView) second.findViewById(R.id.date_text)).getText().toString().contains("2020"));
        // The status text is the status label followed by the progress as m:ss: 65000 ms is 65 s,
        // which shows as 1:05.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getLabel(activity) + " 1:05",
                ((TextView) second.findViewById(R.id.status_text)).getText().toString());
        // Click first, then long press, so calls must list the click before the menu, both for
        // position 1.
        second.performClick();
        second.performLongClick();
        assertEquals("[click 1, menu 1]", calls.toString());
    }
}
