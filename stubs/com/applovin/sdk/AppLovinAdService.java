// Stand-in for the AppLovin SDK (ad service, not rebuilt): called members only.
package com.applovin.sdk;

public class AppLovinAdService {
    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        AppLovinSdk.post(() -> listener.adReceived(new AppLovinAd(size)));
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        AppLovinSdk.post(() -> listener.adReceived(new AppLovinAd(AppLovinAdSize.INTERSTITIAL)));
    }
}
