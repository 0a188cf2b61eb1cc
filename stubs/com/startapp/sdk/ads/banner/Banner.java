// Stand-in for the StartApp SDK (ad service, not rebuilt): called members only.
package com.startapp.sdk.ads.banner;

import android.app.Activity;

import com.startapp.sdk.ads.banner.bannerstandard.BannerStandard;
import com.startapp.sdk.adsbase.model.AdPreferences;

public class Banner extends BannerStandard {
    public Banner(Activity activity, AdPreferences preferences, BannerListener listener) {
        super(activity, preferences, listener);
    }
}
