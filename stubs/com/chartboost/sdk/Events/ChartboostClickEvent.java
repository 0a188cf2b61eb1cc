// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Events;

public class ChartboostClickEvent {
    public final String location;

    public ChartboostClickEvent(String location) {
        this.location = location;
    }
}
