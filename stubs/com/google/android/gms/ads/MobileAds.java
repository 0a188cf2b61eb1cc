// Stand-in for Google Mobile Ads (ad service, not rebuilt): initialization only.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context) {}
}
