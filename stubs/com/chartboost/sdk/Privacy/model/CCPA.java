// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Privacy.model;

public class CCPA extends DataUseConsent {
    public enum CCPA_CONSENT {
        OPT_OUT_SALE("1NY-"),
        OPT_IN_SALE("1NN-");

        final String value;

        CCPA_CONSENT(String value) {
            this.value = value;
        }
    }

    public CCPA(CCPA_CONSENT consent) {
        super("us_privacy", consent.value);
    }
}
