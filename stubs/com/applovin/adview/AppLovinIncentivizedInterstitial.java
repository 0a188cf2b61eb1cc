// Stand-in for the AppLovin SDK (ad service, not rebuilt): called members only.
// Preload answers "received"; show plays the video through, then hides.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial();
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial();
    }

    /**
     * Preload always answers "received" after one main-looper turn; this stub never calls
     * failedToReceiveAd, though the real SDK can fail to fill.
     */
    public void preload(AppLovinAdLoadListener listener) {
        AppLovinSdk.post(() -> {
            ad = new AppLovinAd(AppLovinAdSize.INTERSTITIAL);
            listener.adReceived(ad);
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    /**
     * The reward and click listeners are never called here, unlike AppLovin, which reports reward
     * verification through the reward listener.
     */
    public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener video,
                     AppLovinAdDisplayListener display, AppLovinAdClickListener click) {
        AppLovinAd shown = ad;
        ad = null;
        display.adDisplayed(shown);
        video.videoPlaybackBegan(shown);
        AppLovinSdk.post(() -> {
            video.videoPlaybackEnded(shown, 100, true);
            display.adHidden(shown);
        });
    }
}
