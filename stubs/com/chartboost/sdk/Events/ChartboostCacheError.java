// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Events;

public class ChartboostCacheError {
    public enum Code { NO_AD_FOUND, BANNER_DISABLED }

    public final Code code;

    public ChartboostCacheError(Code code) {
        this.code = code;
    }
}
