package com.mivorio.dev476632.app507460;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the full-screen ad of one ad network. AdHelper has it loaded ahead, shows it before an
 * action and gets the action run once the ad is closed or has failed. While an ad shows, the
 * subclass pauses playing audio (AudioService PAUSE_IF_PLAYING) and resumes it afterwards
 * (PLAY_IF_PAUSED with the item the audio receiver here saw paused).
 */
public abstract class InterstitialHelperBase {
    static Context audioContext;
    static boolean audioServiceRunning;
    static boolean awaitingAudioPause;
    static AudioItem pausedAudioItem;
    static LocalBroadcastManager broadcastManager;
    private static boolean audioReceiverRegistered;

    /**
     * AudioService reports the pause that PAUSE_IF_PLAYING asked for as a state change to Paused
     * that carries the paused item.
     */
    private static final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (awaitingAudioPause && AudioService.PlaybackState.Paused.name().equals(intent.getStringExtra("com.mivorio.dev476632.app507460.extra.STATE"))) {
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev476632.app507460.extra.CURRENT_ITEM");
                awaitingAudioPause = false;
            }
        }
    };

    private Runnable afterClose;

    static void registerAudioReceiver() {
        if (broadcastManager != null && !audioReceiverRegistered) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(audioReceiver, filter);
            audioReceiverRegistered = true;
        }
    }

    static void unregisterAudioReceiver() {
        if (broadcastManager != null && audioReceiverRegistered) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiverRegistered = false;
        }
    }

    protected abstract boolean isAdEnabled();

    public abstract String getNetworkName();

    protected abstract int getLayoutId();

    protected abstract void onActivityDestroyed(Activity activity);

    protected abstract boolean isReadyToShow(Context context);

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract void releaseAd();

    protected abstract boolean showInterstitial(Activity activity);

    /**
     * Shows a loaded ad; afterClose runs once the ad is closed. False when no ad is ready, and
     * the caller runs the action itself.
     */
    final boolean show(Activity activity, Runnable afterClose) {
        if (!isReadyToShow(activity)) {
            return false;
        }
        this.afterClose = afterClose;
        if (showInterstitial(activity)) {
            return true;
        }
        this.afterClose = null;
        return false;
    }

    void onInterstitialClosed() {
        runAfterClose();
    }

    void onInterstitialFailed() {
        runAfterClose();
    }

    private void runAfterClose() {
        Runnable action = afterClose;
        afterClose = null;
        if (action != null) {
            action.run();
        }
    }
}
