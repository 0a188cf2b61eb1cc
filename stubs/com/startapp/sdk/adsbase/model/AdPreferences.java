// Stand-in for the StartApp SDK (ad service, not rebuilt): called members only.
package com.startapp.sdk.adsbase.model;

public class AdPreferences {
    public boolean videoMuted;
    public double minCpm;
    public String adTag;

    public AdPreferences muteVideo() {
        videoMuted = true;
        return this;
    }

    public AdPreferences setMinCpm(double cpm) {
        minCpm = cpm;
        return this;
    }

    public AdPreferences setAdTag(String tag) {
        adTag = tag;
        return this;
    }
}
