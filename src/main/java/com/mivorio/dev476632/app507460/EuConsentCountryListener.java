/*
 * Receives a country code from CountryCodeProvider and checks it against a fixed list of
 * two-letter codes. It stores the result under "eu_country" in the default shared preferences. It
 * then passes the same flag to MivorioApplication and to AdHelper, with AdHelper's non-EU flag set
 * to the inverse. Last, it calls EuConsent.checkEuConsent, which reads that preference back, so
 * the write has to come first.
 */
package com.mivorio.dev476632.app507460;

import android.preference.PreferenceManager;

import java.util.Locale;

final class EuConsentCountryListener implements CountryCodeProvider.CountryCodeListener {
    final MivorioActivity activity;

    EuConsentCountryListener(MivorioActivity mivorioActivity) {
        this.activity = mivorioActivity;
    }

    @Override
    public final void onCountryCode(String countryCode) {
        boolean isEuCountry = true;
        // A null code, or one that is not exactly two characters long, counts as not in the list;
        // "USA" or "" gives false.
        if (countryCode != null && countryCode.length() == 2) {
            // Upper-casing with Locale.US makes "de" match "DE" whatever the device locale is.
            String upperCase = countryCode.toUpperCase(Locale.US);
            if (!("BE".equals(upperCase) || "BG".equals(upperCase) || "CZ".equals(upperCase) || "DK".equals(upperCase) || "DE".equals(upperCase) || "EE".equals(upperCase) || "IE".equals(upperCase) || "GR".equals(upperCase) || "ES".equals(upperCase) || "FR".equals(upperCase) || "HR".equals(upperCase) || "IT".equals(upperCase) || "CY".equals(upperCase) || "LV".equals(upperCase) || "LT".equals(upperCase) || "LU".equals(upperCase) || "HU".equals(upperCase) || "MT".equals(upperCase) || "NL".equals(upperCase) || "AT".equals(upperCase) || "PL".equals(upperCase) || "PT".equals(upperCase) || "RO".equals(upperCase) || "SI".equals(upperCase) || "SK".equals(upperCase) || "FI".equals(upperCase) || "SE".equals(upperCase) || "UK".equals(upperCase) || "GB".equals(upperCase) || "EU".equals(upperCase))) {
                isEuCountry = false;
            }
        } else {
            isEuCountry = false;
        }
        PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putBoolean("eu_country", isEuCountry).apply();
        MivorioApplication.setEuCountry(isEuCountry);
        AdHelper.setEuCountry(isEuCountry);
        AdHelper.setNonEuCountry(!isEuCountry);
        EuConsent.checkEuConsent(this.activity);
    }
}
