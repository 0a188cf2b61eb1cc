// Stand-in for the StartApp SDK (ad service, not rebuilt): called members only.
package com.startapp.sdk.adsbase.adlisteners;

import com.startapp.sdk.adsbase.Ad;

public interface AdDisplayListener {
    void adDisplayed(Ad ad);

    void adHidden(Ad ad);

    void adClicked(Ad ad);

    void adNotDisplayed(Ad ad);
}
