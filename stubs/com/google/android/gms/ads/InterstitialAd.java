// Stand-in for Google Mobile Ads (ad service, not rebuilt): an interstitial that loads on the
// main looper and, when shown, reports opened and then closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;
    private boolean loading;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        StubAds.post(() -> {
            loading = false;
            LoadAdError error = StubAds.check(adUnitId);
            loaded = error == null;
            if (listener == null) return;
            if (loaded) listener.onAdLoaded();
            else listener.onAdFailedToLoad(error);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) listener.onAdOpened();
        StubAds.post(() -> {
            if (listener != null) listener.onAdClosed();
        });
    }
}
