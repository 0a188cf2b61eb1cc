// Stand-in for the StartApp SDK (ad service, not rebuilt): called members only.
package com.startapp.sdk.adsbase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class StartAppSDK {
    public static boolean testAdsEnabled;
    public static final Map<String, Boolean> userConsent = new HashMap<>();

    public static String getVersion() {
        return "4.6.1";
    }

    public static void setTestAdsEnabled(boolean enabled) {
        testAdsEnabled = enabled;
    }

    /**
     * Empty here; the real SDK initializes with the app id.
     */
    public static void init(Context context, String appId, boolean returnAdsEnabled) {}

    public static void setUserConsent(Context context, String type, long timestamp, boolean enabled) {
        userConsent.put(type, enabled);
    }
}
