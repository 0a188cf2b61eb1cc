// Stand-in for the Vungle SDK (ad service, not rebuilt): called members only.
// The banner is a plain grey placeholder of the requested size.
package com.vungle.warren;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

public class VungleBanner extends RelativeLayout {
    VungleBanner(Context context, AdConfig.AdSize size) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    public void setAdVisibility(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void destroyAd() {}

    public void disableLifeCycleManagement(boolean disable) {}

    public void renderAd() {}
}
