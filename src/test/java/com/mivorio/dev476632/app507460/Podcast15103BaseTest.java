/*
 * Shared Robolectric setup for the Podcast15103 screen tests. One feed host serves stubs/feedhost
 * for each test class, started before the first test and stopped after the last. Before each test
 * the broadcast manager, both cache maps and the Podcast15103 playlist are cleared; real audio and
 * cache services are then created and registered as the binders for their actions. Subclasses open
 * screens with openList, reach rows and menus with row, contextMenu and choose, and call pump or
 * pumpThrough so the started services run one by one through step, which records each action in
 * ran.
 */
package com.mivorio.dev476632.app507460;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The Podcast15103 screens on the feed host, with the real audio and cache services bound. */
@RunWith(RobolectricTestRunner.class)
public abstract class Podcast15103BaseTest {
    static final String P = "com.mivorio.dev476632.app507460.";
    /**
     * Prefix of the episode URIs; a test appends the track number and ".wav", for example EPISODE
     * + "1.wav".
     */
    static final String EPISODE = "http://localhost:47632/audio/episode";
    /**
     * Static because one host serves all tests of a class; setFeedHostRunning replaces it.
     */
    private static HttpServer feedHost;
    final Application app = RuntimeEnvironment.getApplication();
    AudioService audio;
    AudioCacheService cache;
    /** Actions of the services run so far. */
    final List<String> ran = new ArrayList<>();

    @BeforeClass
    public static void startFeedHost() throws Exception {
        feedHost = FeedHost.start(new File("stubs/feedhost"), FeedHost.PORT);
    }

    @AfterClass
    public static void stopFeedHost() {
        feedHost.stop(0);
    }

    /**
     * false stops the host so requests fail; true starts a new one on the same port, so calls are
     * expected to alternate.
     */
    static void setFeedHostRunning(boolean running) throws Exception {
        if (running) {
            startFeedHost();
        } else {
            stopFeedHost();
        }
    }

    /** LocalBroadcastManager is a static singleton: each test starts and leaves without receivers. */
    @After
    public void dropReceivers() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void startServices() throws Exception {
        // Also run first, so each test begins with an empty manager whatever ran before it.
        dropReceivers();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The feed host's episodes, streamed or downloaded, play for 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Both cache files are cleared so no download or progress record carries over between
        // tests.
        AudioCacheService.putCacheMap("Podcast15103_cache.dat", null);
        Podcast15103_PlaylistManager.setCurrentPlaylist(null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindable(AudioCacheService.class, "AudioCache.action.START", cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        bindable(AudioService.class, "audio.action.START", audio.onBind(null));
        bindable(AudioService.class, "audio.action.PLAY", audio.onBind(null));
        // Runs anything the service setup started before a test acts.
        pump();
    }

    /**
     * The intent names both the prefixed action and the component, so only a bind call matching
     * both connects to the given binder.
     */
    private void bindable(Class<?> type, String action, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, type),
                new ComponentName(app, type), binder);
    }

    Podcast15103 openList() {
        Podcast15103 activity = Robolectric.buildActivity(Podcast15103.class).setup().get();
        pump();
        return activity;
    }

    /** The list's row at that position, laid out as on a 480 x 4000 screen. */
    static View row(RecyclerView list, int position) {
        // Layout makes the list create its views; findViewByPosition gives null for a position
        // outside the laid-out 4000 px.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The context menu the view builds on a long press. */
    static ContextMenu contextMenu(View view) throws ReflectiveOperationException {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(view.getContext());
        // createContextMenu asks the view, its listener and its parents to fill the menu, as a
        // long press does.
        view.createContextMenu(menu);
        return menu;
    }

    /**
     * Hidden items are left out, so tests see the menu as a user would.
     */
    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** Picks the menu entry with that title, as a tap on it does. */
    static void choose(Activity activity, Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // A submenu that holds a visible item with the title is entered first, so titles
            // inside submenus are reachable by name.
            if (menu.getItem(i).hasSubMenu() && titles(menu.getItem(i).getSubMenu()).contains(title)) {
                choose(activity, menu.getItem(i).getSubMenu(), title);
                return;
            } else if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equals(title)) {
                // Context and options menus reach the activity through different callbacks, so the
                // menu's type picks the one to call.
                if (menu instanceof ContextMenu) {
                    activity.onContextItemSelected(menu.getItem(i));
                } else {
                    activity.onOptionsItemSelected(menu.getItem(i));
                }
                // Idling lets whatever the selection posted run before the caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }

    /** Runs each service the code started, in order, as the system and its worker thread would. */
    void pump() {
        // Runs step until the started-service queue is empty.
        while (step() != null) {
        }
    }

    /** Runs started services up to and including the first with this action. */
    void pumpThrough(String action) {
        String done;
        // Services started after that action stay queued for a later pump; a service with no
        // action counts as "".
        while ((done = step()) != null && !done.endsWith(action)) {
        }
    }

    private String step() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets posted work start its services before the queue is read.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        ran.add(intent.getAction());
        String type = intent.getComponent().getClassName();
        if (type.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (type.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else if (!type.equals(SetRingtoneService.class.getName())) {
            try {
                IntentService service = (IntentService) Robolectric.buildService(
                        Class.forName(type).asSubclass(IntentService.class), intent).create().get();
                handle(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // null means nothing was left to run; a service with no action gives "" so callers can
        // tell the two apart.
        return intent.getAction() == null ? "" : intent.getAction();
    }

    /** What the service's worker thread does with the intent. */
    static void handle(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected, so reflection calls it on the test thread in place of
            // the service's worker thread.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets background work (file deletes, downloads) finish and report on the main thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s, idling the main looper between them; on timeout it
        // returns and leaves the check to the caller.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
