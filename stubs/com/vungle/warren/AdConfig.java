// Stand-in for the Vungle SDK (ad service, not rebuilt): called members only.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize {
        VUNGLE_MREC(300, 250),
        BANNER(320, 50),
        BANNER_SHORT(300, 50),
        BANNER_LEADERBOARD(728, 90);

        final int width;
        final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private boolean muted;
    private AdSize adSize = AdSize.BANNER;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }
}
