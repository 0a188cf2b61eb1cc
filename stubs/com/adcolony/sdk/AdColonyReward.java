// Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
package com.adcolony.sdk;

public class AdColonyReward {
    private final String zoneID;

    AdColonyReward(String zoneID) {
        this.zoneID = zoneID;
    }

    public boolean success() {
        return true;
    }

    public String getZoneID() {
        return zoneID;
    }
}
