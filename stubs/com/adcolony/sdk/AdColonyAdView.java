// Stand-in for the AdColony SDK (ad service, not rebuilt): called members only.
// The banner is a plain grey placeholder of the requested size.
package com.adcolony.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {
    private final String zoneId;

    AdColonyAdView(Context context, String zoneId, AdColonyAdSize size) {
        super(context);
        this.zoneId = zoneId;
        setBackgroundColor(Color.LTGRAY);
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
    }

    public String getZoneId() {
        return zoneId;
    }

    public boolean destroy() {
        return true;
    }
}
