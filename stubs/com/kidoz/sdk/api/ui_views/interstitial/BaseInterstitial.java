// Stand-in for the Kidoz SDK (ad service, not rebuilt): called members only.
package com.kidoz.sdk.api.ui_views.interstitial;

public class BaseInterstitial {
    public interface IOnInterstitialEventListener {
        void onClosed();

        void onOpened();

        void onReady();

        void onLoadFailed();

        void onNoOffers();
    }

    public interface IOnInterstitialRewardedEventListener {
        void onRewardReceived();

        void onRewardedStarted();
    }
}
