// Stand-in for the Kidoz SDK (ad service, not rebuilt): called members only.
// A show opens, starts and rewards a rewarded video, then closes.
package com.kidoz.sdk.api;

import android.app.Activity;

import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;

public class KidozInterstitial {
    public enum AD_TYPE { INTERSTITIAL, REWARDED_VIDEO }

    private BaseInterstitial.IOnInterstitialEventListener listener;
    private BaseInterstitial.IOnInterstitialRewardedEventListener rewardedListener;
    private boolean loaded;

    /**
     * Activity and ad type are ignored here.
     */
    public KidozInterstitial(Activity activity, AD_TYPE type) {}

    public void setOnInterstitialEventListener(BaseInterstitial.IOnInterstitialEventListener l) {
        listener = l;
    }

    public void setOnInterstitialRewardedEventListener(BaseInterstitial.IOnInterstitialRewardedEventListener l) {
        rewardedListener = l;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Every load succeeds here; the real SDK can call onLoadFailed or onNoOffers.
     */
    public void loadAd() {
        KidozSDK.post(() -> {
            loaded = true;
            listener.onReady();
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        listener.onOpened();
        if (rewardedListener != null) rewardedListener.onRewardedStarted();
        KidozSDK.post(() -> {
            if (rewardedListener != null) rewardedListener.onRewardReceived();
            listener.onClosed();
        });
    }
}
