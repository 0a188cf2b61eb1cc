// Stand-in for Google Mobile Ads (ad service, not rebuilt): Ad Manager's banner view, whose ad is a plain grey placeholder of its first size, added once the load
// answers.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StubAds;

/**
 * The placeholder always takes the first set size, where the library lets the served ad take any
 * of them. Pause and resume do nothing, and the request is ignored.
 */
public class PublisherAdView extends FrameLayout {
    private AdSize[] adSizes;
    private String adUnitId;
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... sizes) {
        adSizes = sizes;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        StubAds.post(() -> {
            LoadAdError error = StubAds.check(adUnitId);
            if (error == null) {
                removeAllViews();
                FrameLayout ad = new FrameLayout(getContext());
                ad.setBackgroundColor(Color.LTGRAY);
                addView(ad, new LayoutParams(adSizes[0].getWidthInPixels(getContext()), adSizes[0].getHeightInPixels(getContext())));
            }
            if (adListener == null) return;
            if (error == null) adListener.onAdLoaded();
            else adListener.onAdFailedToLoad(error);
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        removeAllViews();
    }
}
