package com.mivorio.dev476632.app507460;

import java.util.HashMap;
import java.util.Map;

/**
 * Which ad networks the app uses, by network name ("facebook"). A network missing from the map
 * counts as enabled.
 */
public final class AdSettings {
    private static final AdSettings instance = new AdSettings();

    public final Map<String, Boolean> networkEnabled = new HashMap<String, Boolean>();

    private AdSettings() {
    }

    public static AdSettings getInstance() {
        return instance;
    }
}
