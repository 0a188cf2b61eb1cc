// Stand-in for the Vungle SDK (ad service, not rebuilt): called members only.
// Initialization and loads answer on the main looper; a play starts, rewards, ends.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    static Context context;
    static final Set<String> loaded = new HashSet<>();
    public static Consent consentStatus;
    public static String consentVersion;
    public static Consent ccpaStatus;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * App id and settings are ignored and onSuccess is always posted; the real SDK can call
     * onError instead.
     */
    public static void init(String appId, Context ctx, InitCallback callback, VungleSettings settings) {
        context = ctx;
        post(callback::onSuccess);
    }

    public static void updateConsentStatus(Consent status, String version) {
        consentStatus = status;
        consentVersion = version;
    }

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    public static boolean canPlayAd(String placement) {
        return loaded.contains(placement);
    }

    public static void loadAd(String placement, LoadAdCallback callback) {
        post(() -> {
            loaded.add(placement);
            callback.onAdLoad(placement);
        });
    }

    public static void loadAd(String placement, AdConfig config, LoadAdCallback callback) {
        loadAd(placement, callback);
    }

    /**
     * The config is ignored here; the real SDK applies settings such as muting from it.
     */
    public static void playAd(String placement, AdConfig config, PlayAdCallback callback) {
        if (!loaded.remove(placement)) {
            callback.onError(placement, new VungleException(10));
            return;
        }
        callback.onAdStart(placement);
        post(() -> {
            callback.onAdRewarded(placement);
            callback.onAdEnd(placement, true, false);
            callback.onAdEnd(placement);
        });
    }

    public static VungleNativeAd getNativeAd(String placement, AdConfig config, PlayAdCallback callback) {
        return loaded.remove(placement) ? new VungleNativeAd(context) : null;
    }
}
