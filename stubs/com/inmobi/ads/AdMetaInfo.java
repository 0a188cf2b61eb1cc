// Stand-in for the InMobi SDK (ad service, not rebuilt): called members only.
package com.inmobi.ads;

public class AdMetaInfo {
    private final double bid;

    public AdMetaInfo(double bid) {
        this.bid = bid;
    }

    public double getBid() {
        return bid;
    }
}
