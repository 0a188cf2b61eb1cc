// Stand-in for the StartApp SDK (ad service, not rebuilt): called members only.
// A banner is a plain grey placeholder; loadAd answers "received" on the main looper.
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.model.AdPreferences;

public abstract class BannerBase extends FrameLayout {
    private final BannerListener listener;
    public final AdPreferences preferences;

    protected BannerBase(Activity activity, AdPreferences preferences, BannerListener listener) {
        super(activity);
        this.preferences = preferences;
        this.listener = listener;
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(int width, int height) {
        StartAppAd.post(() -> {
            listener.onReceiveAd(this);
            listener.onImpression(this);
        });
    }

    public String getErrorMessage() {
        return null;
    }
}
