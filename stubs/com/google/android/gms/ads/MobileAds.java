// Stand-in for Google Mobile Ads (ad service, not rebuilt): initialization, and the request
// configuration kept where a run can read it.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static RequestConfiguration requestConfiguration;

    private MobileAds() {}

    public static void initialize(Context context) {}

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
