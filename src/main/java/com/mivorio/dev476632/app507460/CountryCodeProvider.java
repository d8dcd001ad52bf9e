package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Finds the device's country code without asking any server: the SIM's country, else the
 * mobile network's, else the country of the device's locale.
 */
public final class CountryCodeProvider {
    public interface CountryCodeListener {
        void onCountryCode(String countryCode);
    }

    private CountryCodeProvider() {
    }

    public static void requestCountryCode(Context context, CountryCodeListener listener) {
        String countryCode = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            countryCode = telephonyManager.getSimCountryIso();
            if (countryCode == null || countryCode.isEmpty()) {
                countryCode = telephonyManager.getNetworkCountryIso();
            }
        }
        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = Locale.getDefault().getCountry();
        }
        listener.onCountryCode(countryCode);
    }
}
