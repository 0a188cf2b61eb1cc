// Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneID;
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneID, AdColonyInterstitialListener listener) {
        this.zoneID = zoneID;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneID;
    }

    /** Opens, rewards the zone's view, then closes; false once shown. */
    public boolean show() {
        if (shown) return false;
        shown = true;
        listener.onOpened(this);
        AdColony.post(() -> {
            AdColony.reward(zoneID);
            listener.onClosed(this);
        });
        return true;
    }

    public boolean destroy() {
        return true;
    }
}
