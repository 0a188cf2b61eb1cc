// Stand-in for the StartApp SDK (ad service, not rebuilt): called members only.
package com.startapp.sdk.ads.banner.banner3d;

import android.app.Activity;

import com.startapp.sdk.ads.banner.BannerBase;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.model.AdPreferences;

public class Banner3D extends BannerBase {
    public Banner3D(Activity activity, AdPreferences preferences, BannerListener listener) {
        super(activity, preferences, listener);
    }
}
