// Stand-in for Google Mobile Ads (ad service, not rebuilt): banner and interstitial events.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdOpened() {}

    public void onAdClosed() {}

    public void onAdClicked() {}
}
