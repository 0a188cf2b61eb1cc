// Stand-in for the IronSource SDK (ad service, not rebuilt): called members only.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return "7.0.1.1";
    }
}
