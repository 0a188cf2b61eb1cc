// Stand-in for the Chartboost SDK (ad service, not rebuilt): called members only.
package com.chartboost.sdk.Banner;

public enum BannerSize {
    STANDARD(320, 50),
    LEADERBOARD(728, 90),
    MEDIUM(300, 250);

    public final int width;
    public final int height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
