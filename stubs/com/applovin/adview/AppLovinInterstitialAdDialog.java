// Stand-in for the AppLovin SDK (ad service, not rebuilt): called members only.
// Showing reports displayed, then hidden.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;

    public void setAdClickListener(AppLovinAdClickListener listener) {}

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        if (displayListener == null) return;
        displayListener.adDisplayed(ad);
        AppLovinSdk.post(() -> displayListener.adHidden(ad));
    }
}
