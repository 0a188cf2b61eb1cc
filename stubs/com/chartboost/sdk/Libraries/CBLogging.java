// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Libraries;

public class CBLogging {
    public enum Level { NONE, ALL }
}
