package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's layout (so the subclass finds its views right
 * after super.onCreate), its title and Up button, loads its ads where the ad gate allows and
 * starts the EU country check. The options menu lists the app's screens (activity_000_classes)
 * to open any of them; Up closes the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** The ad gate the screens ask with their placement. */
    public static class AdChecker {
        /** Ads show unless the ad network is switched off in AdSettings; "none" names no placement of its own. */
        public boolean isAdEnabled(Context context, String placement) {
            Boolean enabled = AdSettings.getInstance().networkEnabled.get("facebook");
            return enabled == null || enabled.booleanValue();
        }
    }

    /** Full class names of the app's screens, in menu order. */
    public abstract String[] getActivityClasses();

    /** The kind of screen ("Podcast", "Podcast Episode", "Website"). */
    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    /** A root screen shows no Up button. */
    protected abstract boolean isRootActivity();

    /** Sets the content view. */
    protected abstract void setContentLayout();

    /** (Re)loads the screen's ads; this part loads the full-screen ad ahead, screens add their banner. */
    public void refreshAds() {
        AdHelper.loadInterstitial(this);
    }

    /** Playback progress for the screen; -1 leaves a value as it is. */
    protected void updateProgress(int progress, int secondaryProgress) {
    }

    /** Colours of the screen's header (-1: none); called once the screen has built its views. */
    protected void applyHeaderColors(int primaryColor, int foregroundColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!isRootActivity());
        }
        if (shouldShowAds()) {
            refreshAds();
        }
        CountryCodeProvider.requestCountryCode(this, new EuConsentCountryListener(this));
    }

    /** The header takes the theme's primary colour, the text the toolbar theme's. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int primaryColor = a.getColor(0, -1);
        a.recycle();
        applyHeaderColors(primaryColor, -1);
    }

    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The country check is done (EuConsent): ads load with the country known. */
    void onEuCountryChecked() {
        if (shouldShowAds()) {
            refreshAds();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateCommonOptionsMenu(getMenuInflater(), menu);
    }

    /** Adds one item for each other screen of the app, labelled with its title. */
    public boolean onCreateCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            if (!classes[i].equals(getClass().getName())) {
                menu.add(R.id.activity_menu_group, i, Menu.NONE, AppUtils.getAppName(this, i));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getGroupId() == R.id.activity_menu_group) {
            startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId()]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
