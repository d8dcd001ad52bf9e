/*
 * Shows a Facebook Audience Network banner inside the adHeader layout of a host view and reports
 * outcomes to the listener inherited from BannerHelperBase. loadBanner records the activity and
 * view, picks a 50 or 90 dp banner from the ad container height, adds the AdView and starts
 * loading. The AdListener callbacks then report success, or report failure after destroying the
 * view. onActivityDestroyed destroys any AdView found in that activity's adHeader and forgets the
 * recorded host activity if it is the same one.
 */
package com.mivorio.dev476632.app507460;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class FacebookBannerHelper extends BannerHelperBase implements AdListener {
    private String adId = null;
    private AdView adView = null;
    /**
     * Set by loadBanner and handed back to the listener on failure; it is cleared only when this
     * same activity is destroyed.
     */
    private Activity hostActivity = null;
    private View hostView = null;

    public FacebookBannerHelper(String adID) {
        this.adId = adID;
        new StringBuilder("FacebookBannerHelper - adID ").append(this.adId);
    }

    @Override
    public final void onAdClicked(Ad ad) {
    }

    @Override
    public final void onAdLoaded(Ad ad) {
        // Callbacks for any ad other than the current AdView are ignored, so an earlier view's
        // late load is not reported.
        if (ad == this.adView && this.listener != null) {
            this.listener.onBannerLoaded();
        }
    }

    @Override
    public final void onError(Ad ad, AdError adError) {
        if (ad == this.adView) {
            new StringBuilder("Facebook onError - Ad failed to load. Code: ").append(adError.getErrorCode()).append(" - ").append(adError.getErrorMessage());
            // The failed view is destroyed and dropped before the listener is told, and the
            // failure is reported only when loadBanner recorded a host view.
            if (this.adView != null) {
                this.adView.destroy();
                this.adView = null;
            }
            if (this.hostView != null) {
                if (this.listener != null) {
                    this.listener.onBannerFailed(this.hostActivity, this.hostView);
                }
            }
        }
    }

    @Override
    public final void onLoggingImpression(Ad ad) {
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.facebook_audience_network_layout;
    }

    @Override
    protected final void onActivityDestroyed(Activity activity) {
        if (activity != null) {
            // Find the banner that was added to the activity's ad header.
            AdView bannerView = null;
            LinearLayout adHeader = (LinearLayout) activity.findViewById(R.id.adHeader);
            if (adHeader != null) {
                int childCount = adHeader.getChildCount();
                // If several AdView children exist, only the last one found is destroyed.
                for (int i = 0; i < childCount; i++) {
                    View child = adHeader.getChildAt(i);
                    if (child instanceof AdView) {
                        new StringBuilder("getBannerFromActivity: v is an instance of AdView ").append(child).append(i);
                        bannerView = (AdView) child;
                    }
                }
            }
            if (bannerView != null) {
                bannerView.removeAllViews();
                bannerView.destroy();
            }
            // The recorded activity is cleared only if it is the one being destroyed; destroying
            // another activity leaves it set.
            if (activity == this.hostActivity) {
                new StringBuilder("onActivityDestroyed: activity = mActivity - ").append(activity);
                this.hostActivity = null;
                return;
            }
            new StringBuilder("onActivityDestroyed: mActivity is ").append(this.hostActivity);
            new StringBuilder("onActivityDestroyed: activity is ").append(activity);
        }
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    protected final boolean loadBanner(Activity activity, View hostView) {
        // Activity and view are recorded before the checks below, so they stay set even when this
        // returns false.
        this.hostActivity = activity;
        this.hostView = hostView;
        if (hostView == null) {
            return false;
        }
        LinearLayout linearLayout = (LinearLayout) hostView.findViewById(R.id.adHeader);
        if (linearLayout == null) {
            return false;
        }
        // Pick the banner size that fits the height of the ad container.
        AdSize adSize = AdSize.BANNER_HEIGHT_50;
        if (activity != null) {
            LinearLayout adContainer = AdHelper.findAdContainer(activity);
            if (adContainer != null) {
                int height = AdHelper.getHeightDp(adContainer);
                // A container with unknown or zero height keeps the 50 dp default; a 50 dp
                // container gets BANNER_HEIGHT_50 and a 60 dp one gets BANNER_HEIGHT_90.
                if (height > 0) {
                    adSize = height <= 50 ? AdSize.BANNER_HEIGHT_50 : AdSize.BANNER_HEIGHT_90;
                }
            }
        }
        this.adView = new AdView(activity, this.adId, adSize);
        if (this.adView == null) {
            return false;
        }
        this.adView.setId(R.id.adView);
        linearLayout.addView(this.adView);
        // The listener is attached before loadAd so the load callbacks reach this helper.
        this.adView.setAdListener(this);
        this.adView.loadAd();
        // True means only that loading started; the outcome arrives later through onAdLoaded or
        // onError.
        return true;
    }
}
