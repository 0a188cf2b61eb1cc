// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Privacy.model;

public class GDPR extends DataUseConsent {
    public enum GDPR_CONSENT {
        NON_BEHAVIORAL("0"),
        BEHAVIORAL("1");

        final String value;

        GDPR_CONSENT(String value) {
            this.value = value;
        }
    }

    public GDPR(GDPR_CONSENT consent) {
        super("gdpr", consent.value);
    }
}
