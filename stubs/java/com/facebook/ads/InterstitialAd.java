// Stand-in for the Facebook Audience Network SDK (com.facebook.ads, an ad service that cannot be
// had here): a full-screen ad. It makes no network call: a load reports the ad loaded, and show()
// reports it displayed at once and dismissed a second later (as if its viewer closed it), each on
// the main thread as the SDK does.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (placementId == null || placementId.isEmpty()) {
                    adListener.onError(InterstitialAd.this, new AdError(1002, "Invalid placement id"));
                    return;
                }
                loaded = true;
                adListener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** An ad is shown once; false when none is loaded. */
    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onInterstitialDisplayed(InterstitialAd.this);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        }, 1000);
        return true;
    }

    public void destroy() {
        loaded = false;
        adListener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
