// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
// Caching answers through the delegate on the main looper; a show displays, completes a rewarded
// video, dismisses and closes.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Chartboost {
    public enum CBFramework { CBFrameworkUnity }

    public enum CBMediation { CBMediationOther }

    private static ChartboostDelegate delegate;
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    public static final Map<String, DataUseConsent> consents = new HashMap<>();
    public static CBLogging.Level loggingLevel = CBLogging.Level.NONE;
    public static boolean autoCacheAds = true;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static String getSDKVersion() {
        return "8.1.0";
    }

    public static void setFramework(CBFramework framework, String version) {}

    /**
     * The app ID and signature are ignored and didInitialize always follows, whereas Chartboost
     * checks these credentials with its servers.
     */
    public static void startWithAppId(Context context, String appId, String appSignature) {
        post(() -> {
            if (delegate != null) delegate.didInitialize();
        });
    }

    public static void setDelegate(ChartboostDelegate d) {
        delegate = d;
    }

    public static void setMediation(CBMediation mediation, String sdkVersion, String adapterVersion) {}

    public static void setAutoCacheAds(boolean autoCache) {
        autoCacheAds = autoCache;
    }

    public static void clearDataUseConsent(Context context, String key) {
        consents.remove(key);
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        consents.put(consent.getPrivacyStandard(), consent);
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        loggingLevel = level;
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    /**
     * Caching always succeeds after one looper turn; this stub never reports a cache failure to
     * the delegate.
     */
    public static void cacheInterstitial(String location) {
        post(() -> {
            interstitials.add(location);
            delegate.didCacheInterstitial(location);
        });
    }

    public static void showInterstitial(String location) {
        if (!interstitials.remove(location)) return;
        delegate.willDisplayInterstitial(location);
        delegate.didDisplayInterstitial(location);
        post(() -> {
            delegate.didDismissInterstitial(location);
            delegate.didCloseInterstitial(location);
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    public static void cacheRewardedVideo(String location) {
        post(() -> {
            rewardedVideos.add(location);
            delegate.didCacheRewardedVideo(location);
        });
    }

    /**
     * Only a location cached by cacheRewardedVideo shows, and only once, because remove both
     * checks and consumes it. Any other location returns without calling the delegate. The posted
     * step always completes with reward 1.
     */
    public static void showRewardedVideo(String location) {
        if (!rewardedVideos.remove(location)) return;
        delegate.willDisplayVideo(location);
        delegate.didDisplayRewardedVideo(location);
        post(() -> {
            delegate.didCompleteRewardedVideo(location, 1);
            delegate.didDismissRewardedVideo(location);
            delegate.didCloseRewardedVideo(location);
        });
    }
}
