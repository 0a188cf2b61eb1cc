// Stand-in for the AppLovin SDK (ad service, not rebuilt): called members only.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
