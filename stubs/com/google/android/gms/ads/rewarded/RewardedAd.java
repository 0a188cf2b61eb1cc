// Stand-in for Google Mobile Ads (ad service, not rebuilt): a rewarded ad that loads on the main looper
// and, when shown, reports opened, the earned reward, then closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StubAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * The reward is always of type reward with amount 1, where the library reports the one set for the
 * ad unit. The request is ignored, and a show draws nothing.
 */
public class RewardedAd {
    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        load(callback);
    }

    public void loadAd(PublisherAdRequest request, RewardedAdLoadCallback callback) {
        load(callback);
    }

    private void load(RewardedAdLoadCallback callback) {
        StubAds.post(() -> {
            LoadAdError error = StubAds.check(adUnitId);
            loaded = error == null;
            if (loaded) callback.onRewardedAdLoaded();
            else callback.onRewardedAdFailedToLoad(error);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(new AdError(0, "The ad is not loaded"));
            return;
        }
        loaded = false;
        callback.onRewardedAdOpened();
        StubAds.post(() -> {
            callback.onUserEarnedReward(new RewardItem() {
                public String getType() {
                    return "reward";
                }

                public int getAmount() {
                    return 1;
                }
            });
            callback.onRewardedAdClosed();
        });
    }
}
