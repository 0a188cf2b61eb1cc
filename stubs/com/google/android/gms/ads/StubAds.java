// Stand-in for Google Mobile Ads (ad service, not rebuilt): what every stand-in ad shares.
// A load answers on the main looper: loaded, or failed when no ad unit id is set.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class StubAds {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private StubAds() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static LoadAdError check(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty())
            return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit ID is not set");
        return null;
    }
}
