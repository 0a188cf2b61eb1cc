// Stand-in for the AppLovin SDK (ad service, not rebuilt): called members only.
package com.applovin.sdk;

import java.util.Collections;
import java.util.List;

/**
 * Setters only store values, unlike AppLovin, where muting and verbose logging take effect.
 */
public class AppLovinSdkSettings {
    private boolean muted;
    private boolean verboseLogging;
    private List<String> testDeviceAdvertisingIds = Collections.emptyList();

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setVerboseLogging(boolean verbose) {
        verboseLogging = verbose;
    }

    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    public List<String> getTestDeviceAdvertisingIds() {
        return testDeviceAdvertisingIds;
    }

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        testDeviceAdvertisingIds = ids;
    }
}
