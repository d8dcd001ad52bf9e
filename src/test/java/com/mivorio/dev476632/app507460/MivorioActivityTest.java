package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    /** A screen of the shell alone: an ad container as its layout, its banner loaded on refreshAds. */
    public static class TestScreen extends MivorioActivity {
        int euChecks;

        @Override
        public String[] getActivityClasses() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityType() {
            return "Test";
        }

        @Override
        protected String getActivityTitle() {
            return "Test";
        }

        @Override
        protected boolean shouldShowAds() {
            return true;
        }

        @Override
        protected boolean isRootActivity() {
            return false;
        }

        @Override
        protected void setContentLayout() {
            LinearLayout ads = new LinearLayout(this);
            ads.setId(R.id.contentAdLayout);
            setContentView(ads);
        }

        @Override
        public void refreshAds() {
            super.refreshAds();
            AdHelper.loadBanner(this, AdHelper.findAdContainer(this));
        }

        @Override
        void onEuCountryChecked() {
            euChecks++;
            super.onEuCountryChecked();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierAds() {
        AdHelper.resetInterstitial();
    }

    private TestScreen start() {
        return Robolectric.buildActivity(TestScreen.class).setup().get();
    }

    private void setCountries(String sim, String network) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso(sim);
        shadowOf(telephony).setNetworkCountryIso(network);
    }

    private boolean euCountryPref() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eu_country", false);
    }

    @Test
    public void simCountryDecidesEuCountryAndReachesOnEuCountryChecked() {
        setCountries("de", "us");
        TestScreen screen = start();
        assertTrue(euCountryPref());
        assertEquals(1, screen.euChecks);
    }

    @Test
    public void networkCountryCountsWhenTheSimHasNone() {
        setCountries("", "us");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("eu_country", true).commit();
        TestScreen screen = start();
        assertFalse(euCountryPref());
        assertEquals(1, screen.euChecks);
    }

    @Test
    public void optionsMenuOpensEveryScreen() {
        TestScreen screen = start();
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, menu.size());
        assertEquals(context.getString(R.string.Podcast15102_activity_title), menu.getItem(0).getTitle().toString());
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(screen.onOptionsItemSelected(menu.getItem(i)));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void upIsShownAndClosesTheScreen() {
        TestScreen screen = start();
        ActionBar actionBar = screen.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bannerPlaceholderFillsTheAdContainer() {
        TestScreen screen = start();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = AdHelper.findAdContainer(screen);
        assertEquals(1, container.getChildCount());
        ViewGroup host = (ViewGroup) container.getChildAt(0);
        assertEquals(R.id.adHeader, host.getId());
        assertTrue(host.isShown());
        AdView banner = (AdView) host.getChildAt(0);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void interstitialShowsThenRunsTheAction() {
        TestScreen screen = start();
        shadowOf(Looper.getMainLooper()).idle();
        final boolean[] ran = {false};
        AdHelper.showInterstitial(screen, new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        assertFalse(ran[0]);
        assertEquals("com.mivorio.dev476632.app507460.audio.action.PAUSE_IF_PLAYING",
                shadowOf(screen).getNextStartedService().getAction());
        // AudioService reports the pause; the item is played again once the ad is dismissed.
        AudioItem item = new AudioItem("http://example.com/1.mp3", "One", "", AudioItem.Type.REMOTE_FILE);
        Intent paused = new Intent("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev476632.app507460.extra.STATE", "Paused")
                .putExtra("com.mivorio.dev476632.app507460.extra.CURRENT_ITEM", item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(paused.addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ran[0]);
        Intent resume = shadowOf(screen).getNextStartedService();
        assertEquals("com.mivorio.dev476632.app507460.audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertTrue(AudioItem.areSame(item, (AudioItem) resume.getParcelableExtra("com.mivorio.dev476632.app507460.extra.AUDIO_ITEM")));
    }
}
