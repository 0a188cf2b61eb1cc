// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Privacy.model;

public abstract class DataUseConsent {
    private final String privacyStandard;
    private final String consent;

    DataUseConsent(String privacyStandard, String consent) {
        this.privacyStandard = privacyStandard;
        this.consent = consent;
    }

    public String getPrivacyStandard() {
        return privacyStandard;
    }

    public String getConsent() {
        return consent;
    }
}
