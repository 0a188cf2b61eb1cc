// Stand-in for the AppLovin SDK (ad service, not rebuilt): called members only.
// The banner is a plain grey placeholder of the requested size.
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {
    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {}

    public void renderAd(AppLovinAd ad) {}

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
