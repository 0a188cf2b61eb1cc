// Stand-in for the Vungle SDK (ad service, not rebuilt): called members only.
package com.vungle.warren;

public class Banners {
    public static void loadBanner(String placement, AdConfig.AdSize size, LoadAdCallback callback) {
        Vungle.loadAd(placement, callback);
    }

    public static VungleBanner getBanner(String placement, AdConfig.AdSize size, PlayAdCallback callback) {
        return Vungle.loaded.remove(placement) ? new VungleBanner(Vungle.context, size) : null;
    }
}
