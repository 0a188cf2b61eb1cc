// Stand-in for the IronSource SDK (ad service, not rebuilt): called members only.
// The banner is a plain grey placeholder of the requested size.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    BannerListener listener;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        setBackgroundColor(Color.LTGRAY);
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }
}
