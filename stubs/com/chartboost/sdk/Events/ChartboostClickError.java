// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Events;

public class ChartboostClickError {
    public enum Code {}

    public final Code code;

    public ChartboostClickError(Code code) {
        this.code = code;
    }
}
