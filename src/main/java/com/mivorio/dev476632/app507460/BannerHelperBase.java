package com.mivorio.dev476632.app507460;

import android.app.Activity;
import android.view.View;

/**
 * Base of the banner of one ad network. AdHelper inflates getLayoutId() into a screen's ad
 * container as the host view and asks loadBanner to fill it; the result comes to the listener.
 */
public abstract class BannerHelperBase {
    interface Listener {
        void onBannerLoaded();

        void onBannerFailed(Activity activity, View hostView);
    }

    protected Listener listener;

    protected abstract int getLayoutId();

    protected abstract void onActivityDestroyed(Activity activity);

    protected abstract boolean isAvailable();

    protected abstract boolean loadBanner(Activity activity, View hostView);
}
