// Stand-in for Google Mobile Ads (ad service, not rebuilt): the reward of a watched rewarded ad.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
