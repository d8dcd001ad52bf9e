package com.mivorio.dev476632.app507460;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs Podcast15104's screens with the real AudioService and AudioCacheService bound, and runs
 * each service the screens start, in order, as the system would.
 */
class Podcast15104TestRig {
    static final String P = "com.mivorio.dev476632.app507460.";
    static final String HOST = "http://localhost:47632/audio/";
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> cache;
    final ServiceController<AudioService> audio;
    ActivityController<Podcast15104> screen;
    private int startId;

    Podcast15104TestRig() throws Exception {
        close();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast15104_cache.dat", null);
        Podcast15104_PlaylistManager.setSharedPlaylist(null);
        // The host's episodes and their downloaded files play for 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        audio = Robolectric.buildService(AudioService.class).create();
        // Every other bind reaches the player, whatever action it names.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "Podcast15104.PlaylistManager.broadcast." + action);
        }
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR", "AudioCache.broadcast.ERROR"}) {
            filter.addAction(P + (action.contains(".") ? "" : "broadcast.") + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String detail = intent.getStringExtra(P + "extra.STATE");
                detail = detail != null ? detail : intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                detail = detail != null ? detail : intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                String action = intent.getAction();
                if (action.endsWith("AudioCache.broadcast.ERROR") && detail == null) {
                    return; // the cache's own note that a cache file could not be read
                }
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (detail != null ? " " + detail : ""));
            }
        }, filter);
    }

    /**
     * LocalBroadcastManager is a static singleton that outlives a test: a fresh one drops the
     * receivers of the screens and services a test leaves.
     */
    static void close() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the screen and runs what it starts: the playlist arrives and the services are bound. */
    Podcast15104 open() {
        screen = Robolectric.buildActivity(Podcast15104.class).setup();
        pump();
        return screen.get();
    }

    /** Runs the services started so far (and those they start), then the main looper. */
    void pump() {
        Intent intent;
        for (idle(); (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else {
                try {
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    handle(Robolectric.buildService(type, intent).create().get(), intent);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    static void handle(IntentService service, Intent intent) {
        try {
            Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a view and returns the context menu it opens. */
    AlertDialog longPress(View view) {
        view.performLongClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** Picks an item of a context menu, as a tap on it does. */
    void choose(AlertDialog menu, String item) {
        shadowOf(menu).clickOnItem(items(menu).indexOf(item));
        idle();
    }

    /** The row views of the list, laid out. */
    static View row(RecyclerView recycler, int position) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.getChildAt(position);
    }

    /** Each row's title (with * when it is bold, the current track) and its status text. */
    static List<String> rows(RecyclerView recycler) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; row(recycler, i) != null; i++) {
            TextView title = (TextView) row(recycler, i).findViewById(R.id.title_text);
            String status = ((TextView) row(recycler, i).findViewById(R.id.status_text)).getText().toString();
            boolean bold = title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
            rows.add(title.getText() + (bold ? "*" : "") + (status.isEmpty() ? "" : " | " + status));
        }
        return rows;
    }
}
