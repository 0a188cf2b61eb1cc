// Stand-in for the StartApp SDK (ad service, not rebuilt): called members only.
// Loads answer "received" on the main looper; a show displays, completes a rewarded video, then
// hides.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.model.AdPreferences;

public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    private VideoListener videoListener;
    private boolean ready;

    public StartAppAd(Context context) {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void enableConsent(Context context, boolean enabled) {}

    /**
     * Empty here; the real SDK turns off its splash ad.
     */
    public static void disableSplash() {}

    public static void disableAutoInterstitial() {}

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /**
     * Mode and preferences are ignored and every load succeeds; the real SDK can call
     * onFailedToReceiveAd.
     */
    public boolean loadAd(AdMode mode, AdPreferences preferences, AdEventListener listener) {
        post(() -> {
            ready = true;
            listener.onReceiveAd(this);
        });
        return true;
    }

    public boolean showAd(String adTag, AdDisplayListener listener) {
        if (!ready) {
            listener.adNotDisplayed(this);
            return false;
        }
        ready = false;
        listener.adDisplayed(this);
        post(() -> {
            if (videoListener != null) videoListener.onVideoCompleted();
            listener.adHidden(this);
        });
        return true;
    }

    public boolean isReady() {
        return ready;
    }
}
