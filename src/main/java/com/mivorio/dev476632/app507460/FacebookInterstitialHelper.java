/*
 * Loads and shows a Facebook Audience Network interstitial for the InterstitialHelperBase
 * framework and treats the ad as stale 45 minutes after its load started. loadInterstitial
 * releases any previous ad, then creates a new one with a listener. It starts loading and stores
 * an expiry timestamp in its own shared-preferences file; onAdLoaded then marks the ad loaded.
 * isReadyToShow and showInterstitial check the loaded state and the stored expiry, and release the
 * ad once it has expired. When an ad is shown, audio is paused through AudioService and the static
 * audio state in InterstitialHelperBase, and the dismissal callback resumes it before reporting
 * the close.
 */
package com.mivorio.dev476632.app507460;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public final class FacebookInterstitialHelper extends InterstitialHelperBase {
    /**
     * Set only by onAdLoaded for the current ad and reset by releaseAd; isReadyToShow needs both
     * this flag and the SDK's isAdLoaded.
     */
    boolean adLoaded;
    private String adId = null;
    /**
     * The static helpers repeat this key and the file name as literals instead of using these
     * fields, so all copies must change together.
     */
    private final String expirationKey = "fanInterstitialAdExpiration";
    /**
     * 2,700,000 ms is 45 minutes, counted from when loading starts.
     */
    private final long expirationMillis = 2700000L;
    InterstitialAd interstitialAd;
    private final String prefsName = "com.mivorio.dev476632.app507460.fan_interstitial";

    public FacebookInterstitialHelper(String adID) {
        this.adId = adID;
        new StringBuilder("FacebookInterstitialHelper - adID ").append(this.adId);
    }

    private static void clearAdExpiration(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("com.mivorio.dev476632.app507460.fan_interstitial", 0).edit();
        // -1 means no expiry is recorded, and isAdExpired treats it as not expired.
        edit.putLong("fanInterstitialAdExpiration", -1L);
        edit.apply();
    }

    private static boolean isAdExpired(Context context) {
        long j = context.getSharedPreferences("com.mivorio.dev476632.app507460.fan_interstitial", 0).getLong("fanInterstitialAdExpiration", -1L);
        // Expired only when a timestamp is stored and the current time is past it; a stored 1,000
        // with now at 1,001 gives true, and a stored -1 never does.
        return j > -1L && System.currentTimeMillis() > j;
    }

    @Override
    protected final boolean isAdEnabled() {
        Boolean enabled = AdSettings.getInstance().networkEnabled.get("facebook");
        // A network missing from the settings map counts as enabled.
        if (enabled == null) {
            return true;
        }
        return enabled.booleanValue();
    }

    @Override
    public final String getNetworkName() {
        return "facebook";
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.facebook_audience_network_layout;
    }

    @Override
    protected final void onActivityDestroyed(Activity activity) {
        new StringBuilder("onActivityDestroyed - activty: ").append(activity);
        releaseAd();
    }

    @Override
    protected final boolean isReadyToShow(Context c) {
        new StringBuilder("isReadyToShowInterstitial - mLoaded is : ").append(this.adLoaded);
        new StringBuilder("isReadyToShowInterstitial - context is : ").append(c);
        if (this.interstitialAd == null) {
            return false;
        }
        // A missing load or an expired timestamp discards both the ad and the timestamp, so the
        // caller has to load again.
        if (!this.adLoaded || !this.interstitialAd.isAdLoaded() || isAdExpired(c)) {
            releaseAd();
            clearAdExpiration(c);
            return false;
        }
        return true;
    }

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        new StringBuilder("initializeInterstitial - activity is : ").append(activity);
        if (activity == null || !isAdEnabled()) {
            return false;
        }
        // Releasing first destroys the previous ad, so its late callbacks no longer match the
        // current field.
        releaseAd();
        clearAdExpiration(activity.getApplicationContext());
        this.interstitialAd = new InterstitialAd(activity, this.adId);
        if (this.interstitialAd != null) {
            this.interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public final void onAdClicked(Ad ad) {
                    "".equals(FacebookInterstitialHelper.this.adId);
                }

                @Override
                public final void onAdLoaded(Ad ad) {
                    // Only the current ad's load sets the flag; a callback from a released ad is
                    // ignored.
                    if (FacebookInterstitialHelper.this.interstitialAd != null && ad == FacebookInterstitialHelper.this.interstitialAd) {
                        FacebookInterstitialHelper.this.adLoaded = true;
                        "".equals(FacebookInterstitialHelper.this.adId);
                    }
                }

                @Override
                public final void onError(Ad ad, AdError adError) {
                    new StringBuilder("Facebook onError - Ad failed to load. Code: ").append(adError.getErrorCode()).append(" - ").append(adError.getErrorMessage());
                    "".equals(FacebookInterstitialHelper.this.adId);
                    // The ad is released before the base class learns of the failure.
                    FacebookInterstitialHelper.this.releaseAd();
                    FacebookInterstitialHelper.this.onInterstitialFailed();
                }

                @Override
                public final void onLoggingImpression(Ad ad) {
                    "".equals(FacebookInterstitialHelper.this.adId);
                }

                @Override
                public final void onInterstitialDismissed(Ad ad) {
                    "".equals(FacebookInterstitialHelper.this.adId);
                    FacebookInterstitialHelper.this.releaseAd();
                    // Resume audio that was paused while the interstitial was showing.
                    Context context = InterstitialHelperBase.audioContext;
                    // If the pause intent reached a running AudioService, the receiver is removed;
                    // a paused item is sent back with PLAY_IF_PAUSED, otherwise the pending-pause
                    // flag is cleared.
                    if (context != null && InterstitialHelperBase.audioServiceRunning) {
                        InterstitialHelperBase.unregisterAudioReceiver();
                        if (InterstitialHelperBase.pausedAudioItem != null) {
                            Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                            intent.putExtra("com.mivorio.dev476632.app507460.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                            context.startService(intent);
                            InterstitialHelperBase.pausedAudioItem = null;
                        } else {
                            InterstitialHelperBase.awaitingAudioPause = false;
                        }
                    }
                    // Cleared on every dismissal, whether or not audio was resumed, before the
                    // base class is told the ad closed.
                    InterstitialHelperBase.audioContext = null;
                    FacebookInterstitialHelper.this.onInterstitialClosed();
                }

                @Override
                public final void onInterstitialDisplayed(Ad ad) {
                }
            });
            this.interstitialAd.loadAd();
            SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences("com.mivorio.dev476632.app507460.fan_interstitial", 0).edit();
            // The expiry is written as the load starts, so the 45-minute window counts from that
            // point and not from onAdLoaded.
            edit.putLong("fanInterstitialAdExpiration", System.currentTimeMillis() + 2700000L);
            edit.apply();
        }
        // Returns true once a load has started; readiness is checked later through isReadyToShow.
        return this.interstitialAd != null;
    }

    @Override
    protected final void releaseAd() {
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
            this.interstitialAd = null;
        }
        this.adLoaded = false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        new StringBuilder("showInterstitial - activity is : ").append(activity);
        if (!isAdEnabled()) {
            return false;
        }
        // Unlike isReadyToShow, this path checks only the SDK's isAdLoaded and not the adLoaded
        // flag.
        if (isAdExpired(activity.getApplicationContext())) {
            releaseAd();
            clearAdExpiration(activity.getApplicationContext());
            return false;
        } else if (this.interstitialAd == null || !this.interstitialAd.isAdLoaded()) {
            return false;
        } else {
            new StringBuilder("showInterstitial - mInterstitial is : ").append(this.interstitialAd);
            boolean show = this.interstitialAd.show();
            // The audio pause setup runs only when the SDK reports that the ad was shown.
            if (show) {
                // Pause any playing audio while the interstitial is on screen.
                InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(activity);
                InterstitialHelperBase.audioContext = activity;
                // The receiver is registered and the pending-pause flag set before the pause
                // intent is sent, so a reply from AudioService arrives while it is listening.
                InterstitialHelperBase.registerAudioReceiver();
                InterstitialHelperBase.awaitingAudioPause = true;
                // startService returns null when no matching service exists, and that result
                // decides whether to keep listening.
                InterstitialHelperBase.audioServiceRunning = activity.startService(new Intent("com.mivorio.dev476632.app507460.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
                new StringBuilder("Audio service exists: ").append(InterstitialHelperBase.audioServiceRunning);
                // Without the service, all audio state is reset at once, so the dismissal callback
                // skips the resume path.
                if (!InterstitialHelperBase.audioServiceRunning) {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                    InterstitialHelperBase.audioContext = null;
                    InterstitialHelperBase.awaitingAudioPause = false;
                    InterstitialHelperBase.unregisterAudioReceiver();
                }
            }
            return show;
        }
    }
}
