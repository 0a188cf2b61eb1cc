// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Events;

public class ChartboostCacheEvent {
    public final String location;

    public ChartboostCacheEvent(String location) {
        this.location = location;
    }
}
