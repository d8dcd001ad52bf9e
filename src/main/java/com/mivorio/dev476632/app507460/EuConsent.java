/*
 * Reads the stored EU-country preference and, once AdHelper reports it is ready, tells the
 * activity that the country check has finished.
 */
package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.preference.PreferenceManager;

public final class EuConsent {
    public static void checkEuConsent(MivorioActivity activity) {
        isEuCountry(activity);
        if (AdHelper.isReady()) {
            activity.onEuCountryChecked();
        }
    }

    private static boolean isEuCountry(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eu_country", false);
    }
}
