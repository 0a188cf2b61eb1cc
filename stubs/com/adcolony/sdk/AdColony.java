// Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
// Requests answer "filled" on the main looper; a shown interstitial opens, rewards, then closes.
package com.adcolony.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    static Application app;
    private static AdColonyAppOptions options;
    private static AdColonyRewardListener rewardListener;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean configure(Application application, AdColonyAppOptions opts, String appId, String... zoneIds) {
        app = application;
        options = opts;
        return true;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    public static AdColonyAppOptions getAppOptions() {
        return options;
    }

    public static boolean setAppOptions(AdColonyAppOptions opts) {
        options = opts;
        return true;
    }

    public static boolean requestAdView(String zone, AdColonyAdViewListener listener, AdColonyAdSize size) {
        if (app == null) return false;
        post(() -> listener.onRequestFilled(new AdColonyAdView(app, zone, size)));
        return true;
    }

    public static boolean requestInterstitial(String zone, AdColonyInterstitialListener listener) {
        if (app == null) return false;
        post(() -> listener.onRequestFilled(new AdColonyInterstitial(zone, listener)));
        return true;
    }

    /** Zone settings live on the network's dashboard: the stand-in knows none. */
    public static AdColonyZone getZone(String zone) {
        return null;
    }

    static void reward(String zone) {
        if (rewardListener != null) rewardListener.onReward(new AdColonyReward(zone));
    }
}
