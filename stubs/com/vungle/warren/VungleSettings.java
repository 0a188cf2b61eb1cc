// Stand-in for the Vungle SDK (ad service, not rebuilt): called members only.
package com.vungle.warren;

public class VungleSettings {
    public final boolean bannerRefreshDisabled;

    VungleSettings(boolean bannerRefreshDisabled) {
        this.bannerRefreshDisabled = bannerRefreshDisabled;
    }

    public static class Builder {
        private boolean bannerRefreshDisabled;

        public Builder disableBannerRefresh() {
            bannerRefreshDisabled = true;
            return this;
        }

        public VungleSettings build() {
            return new VungleSettings(bannerRefreshDisabled);
        }
    }
}
