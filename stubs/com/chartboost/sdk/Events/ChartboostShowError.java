// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Events;

public class ChartboostShowError {
    public enum Code { INTERNAL }

    public final String actionType;
    public final Code code;
    public boolean shouldRetry = true;

    public ChartboostShowError(String actionType, Code code) {
        this.actionType = actionType;
        this.code = code;
    }
}
