// Stand-in for Google Mobile Ads (ad service, not rebuilt): a banner view whose ad is a plain
// grey placeholder of the ad size, added once the load answers.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Each load with an ad unit id succeeds without any network request, the request and its extras
 * are ignored, and pause and resume do nothing, unlike the library's banner.
 */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        StubAds.post(() -> {
            LoadAdError error = StubAds.check(adUnitId);
            if (error == null) {
                removeAllViews();
                TextView ad = new TextView(getContext());
                ad.setText("Ad");
                ad.setGravity(Gravity.CENTER);
                ad.setTextColor(Color.BLACK);
                ad.setBackgroundColor(Color.LTGRAY);
                addView(ad, new LayoutParams(adSize.getWidthInPixels(getContext()),
                        adSize.getHeightInPixels(getContext())));
            }
            if (listener == null) return;
            if (error == null) listener.onAdLoaded();
            else listener.onAdFailedToLoad(error);
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        removeAllViews();
    }
}
