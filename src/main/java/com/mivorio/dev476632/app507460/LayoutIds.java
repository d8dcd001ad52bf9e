package com.mivorio.dev476632.app507460;

/**
 * The layout of each ad network's ads.
 */
public final class LayoutIds {
    public static final int FACEBOOK = R.layout.facebook_audience_network_layout;

    private LayoutIds() {
    }
}
