// Stand-in for the Vungle SDK (ad service, not rebuilt): called members only.
// The rendered ad is a plain grey 300x250 placeholder.
package com.vungle.warren;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class VungleNativeAd {
    private final View view;

    VungleNativeAd(Context context) {
        view = new View(context);
        view.setBackgroundColor(Color.LTGRAY);
        float density = context.getResources().getDisplayMetrics().density;
        view.setMinimumWidth((int) (300 * density));
        view.setMinimumHeight((int) (250 * density));
    }

    public View renderNativeView() {
        return view;
    }

    public void setAdVisibility(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void finishDisplayingAd() {}
}
