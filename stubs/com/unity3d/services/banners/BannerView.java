// Stand-in for the Unity Ads SDK (ad service, not rebuilt): called members only.
// The banner is a plain grey placeholder of the requested size; load answers on the main looper.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.unity3d.ads.UnityAds;

public class BannerView extends FrameLayout {
    public interface IListener {
        void onBannerLoaded(BannerView view);

        void onBannerFailedToLoad(BannerView view, BannerErrorInfo info);

        void onBannerClick(BannerView view);

        void onBannerLeftApplication(BannerView view);
    }

    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        setBackgroundColor(Color.LTGRAY);
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    public IListener getListener() {
        return listener;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        UnityAds.post(() -> listener.onBannerLoaded(this));
    }

    public void destroy() {}
}
