// Stand-in for the Kidoz SDK (ad service, not rebuilt): called members only.
package com.kidoz.sdk.api.ui_views.kidoz_banner;

public interface KidozBannerListener {
    void onBannerViewAdded();

    void onBannerReady();

    void onBannerError(String message);

    void onBannerClose();

    void onBannerNoOffers();
}
