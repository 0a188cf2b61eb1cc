// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Events;

public class ChartboostShowEvent {
    public final String location;

    public ChartboostShowEvent(String location) {
        this.location = location;
    }
}
