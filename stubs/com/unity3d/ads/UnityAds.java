// Stand-in for the Unity Ads SDK (ad service, not rebuilt): called members only.
// A loaded placement turns ready on the main looper; a show starts and then finishes completed.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnityAds {
    public enum FinishState { ERROR, COMPLETED }

    public enum PlacementState { DISABLED, NO_FILL }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, INIT_SANITY_CHECK_FAIL, AD_BLOCKER_DETECTED }

    private static boolean initialized;
    private static final List<IUnityAdsExtendedListener> listeners = new ArrayList<>();
    private static final Set<String> ready = new HashSet<>();
    public static boolean debugMode;
    public static boolean testMode;

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Always true here, whatever the device.
     */
    public static boolean isSupported() {
        return true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Game id and per-placement flag are ignored and the SDK counts as initialized at once; the
     * real SDK initializes with the game id over the network.
     */
    public static void initialize(Activity activity, String gameId, boolean test, boolean enablePerPlacementLoad) {
        initialized = true;
        testMode = test;
    }

    public static void addListener(IUnityAdsExtendedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void load(String placementId) {
        post(() -> {
            ready.add(placementId);
            for (IUnityAdsExtendedListener l : listeners) l.onUnityAdsReady(placementId);
        });
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (!ready.remove(placementId)) return;
        for (IUnityAdsExtendedListener l : listeners) l.onUnityAdsStart(placementId);
        post(() -> {
            for (IUnityAdsExtendedListener l : listeners) l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }
}
