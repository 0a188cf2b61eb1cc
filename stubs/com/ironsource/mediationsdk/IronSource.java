// Stand-in for the IronSource SDK (ad service, not rebuilt): called members only.
// Demand-only loads answer through the registered listeners on the main looper; a show opens,
// rewards a rewarded video, then closes.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, BANNER }

    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedListener;
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    public static final Map<String, String> metaData = new HashMap<>();
    public static Boolean consent;
    public static boolean adaptersDebug;
    public static final Set<AD_UNIT> initialized = new HashSet<>();

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... units) {
        for (AD_UNIT unit : units) initialized.add(unit);
    }

    public static void init(Activity activity, String appKey, AD_UNIT... units) {
        for (AD_UNIT unit : units) initialized.add(unit);
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean value) {
        consent = value;
    }

    public static void setAdaptersDebug(boolean debug) {
        adaptersDebug = debug;
    }

    /**
     * Empty here, so the listener never receives log lines; the real SDK forwards its log output
     * to it.
     */
    public static void setLogListener(LogListener listener) {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return rewardedVideos.contains(instanceId);
    }

    /**
     * Every load succeeds here; the real SDK can answer with onRewardedVideoAdLoadFailed instead.
     */
    public static void loadISDemandOnlyRewardedVideo(String instanceId) {
        post(() -> {
            rewardedVideos.add(instanceId);
            rewardedListener.onRewardedVideoAdLoadSuccess(instanceId);
        });
    }

    /**
     * An instance that is not loaded is dropped silently here, while the real SDK reports it
     * through onRewardedVideoAdShowFailed.
     */
    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        if (!rewardedVideos.remove(instanceId)) return;
        rewardedListener.onRewardedVideoAdOpened(instanceId);
        post(() -> {
            rewardedListener.onRewardedVideoAdRewarded(instanceId);
            rewardedListener.onRewardedVideoAdClosed(instanceId);
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return interstitials.contains(instanceId);
    }

    public static void loadISDemandOnlyInterstitial(String instanceId) {
        post(() -> {
            interstitials.add(instanceId);
            interstitialListener.onInterstitialAdReady(instanceId);
        });
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        if (!interstitials.remove(instanceId)) return;
        interstitialListener.onInterstitialAdOpened(instanceId);
        post(() -> interstitialListener.onInterstitialAdClosed(instanceId));
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    /**
     * The placement is ignored and every banner load succeeds here, unlike the real SDK, which can
     * call onBannerAdLoadFailed.
     */
    public static void loadBanner(IronSourceBannerLayout layout, String placement) {
        post(() -> layout.listener.onBannerAdLoaded());
    }

    public static void destroyBanner(IronSourceBannerLayout layout) {}
}
