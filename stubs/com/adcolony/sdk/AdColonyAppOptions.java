// Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Setters only record values in these public fields; AdColony applies them to its requests
 * instead.
 */
public class AdColonyAppOptions {
    public static final String GDPR = "GDPR";
    public static final String CCPA = "CCPA";

    public final Map<String, Boolean> required = new HashMap<>();
    public final Map<String, String> consent = new HashMap<>();
    public boolean testMode;
    public boolean keepScreenOn;

    public AdColonyAppOptions setTestModeEnabled(boolean enabled) {
        testMode = enabled;
        return this;
    }

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean isRequired) {
        required.put(framework, isRequired);
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String value) {
        consent.put(framework, value);
        return this;
    }

    public AdColonyAppOptions setKeepScreenOn(boolean keep) {
        keepScreenOn = keep;
        return this;
    }
}
