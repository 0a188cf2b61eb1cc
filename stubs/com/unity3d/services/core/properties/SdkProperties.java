// Stand-in for the Unity Ads SDK (ad service, not rebuilt): called members only.
package com.unity3d.services.core.properties;

public class SdkProperties {
    public static String getVersionName() {
        return "3.4.8";
    }
}
