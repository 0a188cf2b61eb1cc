// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
// The banner is a plain grey placeholder of the requested size; cache answers "cached" on the
// main looper and show reports shown.
package com.chartboost.sdk;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostShowEvent;

public class ChartboostBanner extends FrameLayout {
    private final String location;
    private final ChartboostBannerListener listener;

    public ChartboostBanner(Context context, String location, BannerSize size, ChartboostBannerListener listener) {
        super(context);
        this.location = location;
        this.listener = listener;
        setBackgroundColor(Color.LTGRAY);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    public void setAutomaticallyRefreshesContent(boolean refresh) {}

    public void cache() {
        Chartboost.post(() -> listener.onAdCached(new ChartboostCacheEvent(location), null));
    }

    public void show() {
        listener.onAdShown(new ChartboostShowEvent(location), null);
    }

    public void detachBanner() {}
}
