// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError { NO_AD_FOUND }
}
