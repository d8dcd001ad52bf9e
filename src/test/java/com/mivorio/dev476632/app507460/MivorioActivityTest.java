/*
 * Opens real screens under Robolectric to check the shared activity behaviour: EU-country
 * detection and ad readiness, the options menu that links every screen listed in
 * activity_000_classes, up navigation, the banner container, and the interstitial pausing and
 * resuming audio. setUp creates AudioCacheService and AudioService and registers each one's binder
 * for an intent with its START action, so screens that bind them get a live service. open builds
 * any activity named by an intent's component through create, start and resume, and most tests
 * start from it.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The shell as the screens run it: the launcher Podcast15102 and the Website screen, the lightest one. */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    static final String P = "com.mivorio.dev476632.app507460.";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AdHelper.resetInterstitial();
        // As on a device, the services the podcast screens bind run and hand over their binders.
        bindable(Robolectric.buildService(AudioCacheService.class).create().get(), P + "AudioCache.action.START");
        bindable(Robolectric.buildService(AudioService.class).create().get(), P + "audio.action.START");
    }

    /**
     * The binder is matched by the intent's action together with the service's component, so a
     * bind made with another action or component does not receive it.
     */
    void bindable(Service service, String action) {
        ComponentName name = new ComponentName(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, service.onBind(null));
    }

    /**
     * The class is loaded from the intent's component name, so the intent must be explicit. The
     * cast fails for an activity that is not an AppCompatActivity.
     */
    static AppCompatActivity open(Intent intent) throws Exception {
        return (AppCompatActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    AppCompatActivity openWebsite() throws Exception {
        return open(new Intent(app, Website_1587802828_22ac8a0854.class));
    }

    /**
     * Both country codes are set. The test expects SIM "de" with network "us" to give eu_country
     * true, and an empty SIM with "us" to give false.
     */
    void setCountries(String sim, String network) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso(sim);
        shadowOf(telephony).setNetworkCountryIso(network);
    }

    /**
     * Reads the stored flag, defaulting to false when it was never written.
     */
    boolean euCountryPref() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eu_country", false);
    }

    @Test
    public void theDeviceCountryDecidesEuCountryAndTheAdsLoadOnceItIsKnown() throws Exception {
        // Both flags are cleared so the opened screen has to decide the country from the telephony
        // values.
        AdHelper.setEuCountry(false);
        AdHelper.setNonEuCountry(false);
        setCountries("de", "us");
        AppCompatActivity screen = openWebsite();
        assertTrue(euCountryPref());
        // EuConsent hands on to onEuCountryChecked once AdHelper is ready; that (re)loads the ads.
        assertTrue(AdHelper.isReady());
        final boolean[] ran = {false};
        // The callback has not run yet, so the interstitial does not run its action at once.
        AdHelper.showInterstitial(screen, () -> ran[0] = true);
        assertFalse(ran[0]);
        setCountries("", "us");
        openWebsite();
        assertFalse(euCountryPref());
    }

    /**
     * The resource name is the simple class name plus "_activity_title". For example,
     * "…Website_1587802828_22ac8a0854" becomes "Website_1587802828_22ac8a0854_activity_title". If
     * no such string exists, getIdentifier returns 0 and getString throws.
     */
    static String label(Context context, String className) {
        String name = className.substring(className.lastIndexOf('.') + 1) + "_activity_title";
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    @Test
    public void fromTheLauncherTheOptionsMenuOpensEveryScreenUnderItsTitle() throws Exception {
        // The array lists every screen class, and element 0 must be the launcher activity.
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        AppCompatActivity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(classes[0], screen.getClass().getName());
        // launcher -> 15103 -> 15104 -> 15105 -> Website -> launcher, each from the one before
        for (int i = 1; i <= classes.length; i++) {
            assertEquals(label(app, screen.getClass().getName()), screen.getTitle().toString());
            Menu menu = shadowOf(screen).getOptionsMenu();
            List<MenuItem> items = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            List<String> expected = new ArrayList<>();
            // Only items in activity_menu_group are screen links; other menu items are skipped.
            for (int j = 0; j < menu.size(); j++) {
                if (menu.getItem(j).getGroupId() == R.id.activity_menu_group) {
                    items.add(menu.getItem(j));
                    labels.add(menu.getItem(j).getTitle().toString());
                }
            }
            // The expected labels are every other screen in array order, so the menu must keep
            // that order and leave out the current screen.
            for (String other : classes) {
                if (!other.equals(screen.getClass().getName())) {
                    expected.add(label(app, other));
                }
            }
            assertEquals(expected, labels);
            // On the last pass i equals the length, so i % length is 0 and the chain returns to
            // the launcher.
            String next = classes[i % classes.length];
            // Selecting the item must report it handled and start the next screen;
            // getNextStartedActivity picks up that intent to open it.
            assertTrue(screen.onOptionsItemSelected(items.get(labels.indexOf(label(app, next)))));
            screen = open(shadowOf(screen).getNextStartedActivity());
            assertEquals(next, screen.getClass().getName());
        }
    }

    @Test
    public void upIsShownOffTheWebsiteAndClosesTheScreen() throws Exception {
        // The Website screen lacks the home-as-up bit, while Podcast15102 has it, and choosing
        // home finishes that screen.
        assertEquals(0, openWebsite().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        AppCompatActivity screen = open(new Intent(app, Podcast15102.class));
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theLauncherShowsTheBannerPlaceholderInItsAdContainer() throws Exception {
        AppCompatActivity screen = open(new Intent(app, Podcast15102.class));
        // Idled so that banner setup posted during creation has run before the container is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The container holds one host with id adHeader, which is visible and holds an AdView
        // whose first child is a TextView reading "Ad".
        ViewGroup container = AdHelper.findAdContainer(screen);
        assertEquals(1, container.getChildCount());
        ViewGroup host = (ViewGroup) container.getChildAt(0);
        assertEquals(R.id.adHeader, host.getId());
        assertTrue(host.isShown());
        AdView banner = (AdView) host.getChildAt(0);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    /** Row tap -> interstitial -> episode screen is in the podcast tests; here the audio is paused for the ad and resumed. */
    @Test
    public void theInterstitialPausesTheAudioAndResumesItBeforeTheAction() throws Exception {
        AppCompatActivity screen = openWebsite();
        // Drains services the screen started while opening, so the next started service is the one
        // from showInterstitial.
        while (shadowOf(app).getNextStartedService() != null) {
            // what the screen started itself
        }
        final boolean[] ran = {false};
        AdHelper.showInterstitial(screen, () -> ran[0] = true);
        // Showing the interstitial first asks AudioService to pause if it is playing.
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", shadowOf(app).getNextStartedService().getAction());
        AudioItem item = new AudioItem("http://localhost:47632/audio/episode1.wav", "One", "", AudioItem.Type.REMOTE_FILE);
        // Stands in for the service's reply: a Paused state broadcast carrying the current item.
        Intent paused = new Intent(P + "broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.STATE", "Paused").putExtra(P + "extra.CURRENT_ITEM", item);
        LocalBroadcastManager.getInstance(app).sendBroadcast(paused);
        // The action does not run on the Paused broadcast itself; it runs only after a second of
        // looper time.
        assertFalse(ran[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ran[0]);
        // After the action, the same item is sent back with PLAY_IF_PAUSED so playback resumes.
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertTrue(AudioItem.areSame(item, (AudioItem) resume.getParcelableExtra(P + "extra.AUDIO_ITEM")));
    }
}
