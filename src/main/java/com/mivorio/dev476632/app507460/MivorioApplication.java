package com.mivorio.dev476632.app507460;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app: at start it creates the ad helpers and takes the last known country check (pref
 * "eu_country"), so ads are ready before the screens check the country again.
 */
public class MivorioApplication extends Application {
    private static boolean euCountry;

    public static void setEuCountry(boolean isEuCountry) {
        euCountry = isEuCountry;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AdHelper.init(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.contains("eu_country")) {
            setEuCountry(prefs.getBoolean("eu_country", false));
            AdHelper.setEuCountry(euCountry);
            AdHelper.setNonEuCountry(!euCountry);
        }
    }
}
