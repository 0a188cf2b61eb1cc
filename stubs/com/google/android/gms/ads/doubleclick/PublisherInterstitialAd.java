// Stand-in for Google Mobile Ads (ad service, not rebuilt): Ad Manager's interstitial: loads on the main looper and, when shown, reports opened and then closed.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StubAds;

/**
 * Loads ignore the request and succeed whenever an ad unit id is set, and a show draws nothing on
 * screen.
 */
public class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {}

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        StubAds.post(() -> {
            LoadAdError error = StubAds.check(adUnitId);
            loaded = error == null;
            if (adListener == null) return;
            if (loaded) adListener.onAdLoaded();
            else adListener.onAdFailedToLoad(error);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (adListener != null) adListener.onAdOpened();
        StubAds.post(() -> {
            if (adListener != null) adListener.onAdClosed();
        });
    }
}
