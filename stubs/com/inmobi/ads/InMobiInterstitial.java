// Stand-in for the InMobi SDK (ad service, not rebuilt): called members only.
// Loads answer on the main looper, with a bid of 1.0; a show displays, unlocks the reward of the
// completed view and dismisses.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    public final long placementId;
    public Map<String, String> extras;
    private final InterstitialAdEventListener listener;
    private final AdMetaInfo info = new AdMetaInfo(1.0);
    private boolean ready;
    private final PreloadManager preloadManager;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
        preloadManager = new PreloadManager(() -> post(() -> listener.onAdFetchSuccessful(this, info)), this::load);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public PreloadManager getPreloadManager() {
        return preloadManager;
    }

    public void load() {
        post(() -> {
            ready = true;
            listener.onAdLoadSucceeded(this, info);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            listener.onAdDisplayFailed(this);
            return;
        }
        ready = false;
        listener.onAdDisplayed(this, info);
        post(() -> {
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }
}
