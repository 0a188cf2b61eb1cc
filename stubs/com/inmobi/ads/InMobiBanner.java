// Stand-in for the InMobi SDK (ad service, not rebuilt): called members only.
// The banner is a plain grey placeholder; loads answer on the main looper, with a bid of 1.0.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

public class InMobiBanner extends FrameLayout {
    public enum AnimationType { ANIMATION_OFF }

    public final long placementId;
    public Map<String, String> extras;
    private BannerAdEventListener listener;
    private final AdMetaInfo info = new AdMetaInfo(1.0);
    private final PreloadManager preloadManager = new PreloadManager(
            () -> answer(() -> listener.onAdFetchSuccessful(this, info)), this::load);

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        setBackgroundColor(Color.LTGRAY);
    }

    private static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setEnableAutoRefresh(boolean enabled) {}

    public void setAnimationType(AnimationType type) {}

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public PreloadManager getPreloadManager() {
        return preloadManager;
    }

    public void load() {
        answer(() -> listener.onAdLoadSucceeded(this, info));
    }

    /** Lets go of the ad's views. */
    public void destroy() {
        removeAllViews();
    }
}
