// Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {
    public void onRequestFilled(AdColonyAdView ad) {}

    public void onRequestNotFilled(AdColonyZone zone) {}

    public void onOpened(AdColonyAdView ad) {}

    public void onClosed(AdColonyAdView ad) {}

    public void onLeftApplication(AdColonyAdView ad) {}

    public void onClicked(AdColonyAdView ad) {}
}
