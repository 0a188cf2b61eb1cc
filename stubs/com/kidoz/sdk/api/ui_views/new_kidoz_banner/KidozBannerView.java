// Stand-in for the Kidoz SDK (ad service, not rebuilt): called members only.
// The banner is a plain grey 320x50 placeholder; load answers "ready" on the main looper.
package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.kidoz.sdk.api.KidozSDK;
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;

public class KidozBannerView extends FrameLayout {
    private KidozBannerListener listener;

    public KidozBannerView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.LTGRAY);
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (320 * density));
        setMinimumHeight((int) (50 * density));
    }

    public void setKidozBannerListener(KidozBannerListener l) {
        listener = l;
    }

    public void setLayoutWithoutShowing() {
        setVisibility(View.GONE);
    }

    public void load() {
        KidozSDK.post(() -> listener.onBannerReady());
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void destroy() {}
}
