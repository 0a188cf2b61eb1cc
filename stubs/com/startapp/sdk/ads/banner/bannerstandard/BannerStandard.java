// Stand-in for the StartApp SDK (ad service, not rebuilt): called members only.
package com.startapp.sdk.ads.banner.bannerstandard;

import android.app.Activity;

import com.startapp.sdk.ads.banner.BannerBase;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.model.AdPreferences;

public class BannerStandard extends BannerBase {
    public BannerStandard(Activity activity, AdPreferences preferences, BannerListener listener) {
        super(activity, preferences, listener);
    }
}
