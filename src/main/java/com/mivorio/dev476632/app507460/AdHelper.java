package com.mivorio.dev476632.app507460;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The app's ads: a banner in a screen's ad container (contentAdLayout) and a full-screen ad shown
 * before an episode screen opens, both through the Facebook Audience Network helpers. The country
 * check (EU or not) of EuConsentCountryListener makes it ready.
 */
public final class AdHelper {
    private static BannerHelperBase bannerHelper;
    private static InterstitialHelperBase interstitialHelper;
    private static final BannerListener bannerListener = new BannerListener();
    /** The activity the pending full-screen ad was loaded with. */
    private static Activity interstitialActivity;
    private static boolean interstitialRequested;
    private static boolean euCountry;
    private static boolean nonEuCountry;

    private AdHelper() {
    }

    /** Creates the network helpers once, with the placements from the resources. */
    static void init(Context context) {
        if (bannerHelper == null) {
            bannerHelper = new FacebookBannerHelper(context.getString(R.string.facebook_banner_placement_id));
            bannerHelper.listener = bannerListener;
            interstitialHelper = new FacebookInterstitialHelper(context.getString(R.string.facebook_interstitial_placement_id));
        }
    }

    public static void setEuCountry(boolean isEuCountry) {
        euCountry = isEuCountry;
    }

    public static void setNonEuCountry(boolean isNonEuCountry) {
        nonEuCountry = isNonEuCountry;
    }

    /** Ready once the country check has told whether the device is in the EU. */
    public static boolean isReady() {
        return euCountry || nonEuCountry;
    }

    public static LinearLayout findAdContainer(Activity activity) {
        return (LinearLayout) activity.findViewById(R.id.contentAdLayout);
    }

    /** The view's height in dp; 0 or less while it is not known (not laid out, wrap_content). */
    public static int getHeightDp(View view) {
        int height = view.getHeight();
        if (height <= 0 && view.getLayoutParams() != null) {
            height = view.getLayoutParams().height;
        }
        return Math.round(height / view.getResources().getDisplayMetrics().density);
    }

    /**
     * Loads a banner into the container unless it already holds one. The banner's host stays
     * hidden until the banner has loaded, and is taken out again if it fails.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (activity == null || container == null) {
            return;
        }
        init(activity);
        if (!bannerHelper.isAvailable() || container.findViewById(R.id.adHeader) != null) {
            return;
        }
        View hostView = LayoutInflater.from(activity).inflate(bannerHelper.getLayoutId(), container, false);
        hostView.setVisibility(View.GONE);
        container.addView(hostView);
        bannerListener.hostView = hostView;
        if (!bannerHelper.loadBanner(activity, hostView)) {
            container.removeView(hostView);
        }
    }

    /** Loads a full-screen ad ahead, unless one is already loaded or on its way. */
    static void loadInterstitial(Activity activity) {
        init(activity);
        if (!interstitialRequested) {
            interstitialRequested = interstitialHelper.loadInterstitial(activity);
            interstitialActivity = interstitialRequested ? activity : null;
        }
    }

    /**
     * Shows the full-screen ad if one is ready and runs the action once it is closed; with none
     * ready the action runs at once.
     */
    public static void showInterstitial(Activity activity, Runnable action) {
        init(activity);
        interstitialRequested = false;
        if (!interstitialHelper.show(activity, action)) {
            action.run();
        }
    }

    /** On a screen's return: the next load request fetches a fresh full-screen ad. */
    public static void resetInterstitial() {
        interstitialRequested = false;
    }

    /** A screen that is going away takes its banner, and the full-screen ad loaded with it, along. */
    public static void onActivityStopped(Activity activity) {
        if (bannerHelper == null || !activity.isFinishing()) {
            return;
        }
        bannerHelper.onActivityDestroyed(activity);
        if (activity == interstitialActivity) {
            interstitialHelper.onActivityDestroyed(activity);
            interstitialActivity = null;
            interstitialRequested = false;
        }
    }

    private static final class BannerListener implements BannerHelperBase.Listener {
        View hostView;

        @Override
        public void onBannerLoaded() {
            if (hostView != null) {
                hostView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onBannerFailed(Activity activity, View failedHost) {
            if (failedHost.getParent() instanceof ViewGroup) {
                ((ViewGroup) failedHost.getParent()).removeView(failedHost);
            }
        }
    }
}
