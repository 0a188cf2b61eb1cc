/*
 * Keeps interstitial and banner ad state in static fields shared across the app. startWorker must
 * run first: it initializes the ads SDK, creates the single interstitial, starts its first load
 * and attaches a listener, and the other interstitial methods use that object. When an ad closes,
 * the listener requests the next one and runs the shared callback, which has to be set by then; a
 * failed load sets isError until a new load starts. Shows are allowed only while the app process
 * is at least started, and blocked shows are logged to Firebase Analytics with the adScreen value.
 */
package com.galronor.phonebooster;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.cleversolutions.ads.MediationManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MyAdWorker {
    private static FirebaseAnalytics mFirebaseAnalytics;
    public static InterstitialAd mInterstitialAd;
    public static MyAdCallback callback;
    /**
     * True after the last load failed; cleared whenever a new load is requested.
     */
    public static boolean isError = false;
    public static String adScreen;
    public static MediationManager manager;

    public static void startWorker(Context context, final Activity activity) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        isError = false;

        // We initialize admob
        MobileAds.initialize(context);
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getString(R.string.admob_inter_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        setmInterstitialAdListener();
    }

    public static boolean myIsAdReady() {
        return mInterstitialAd.isLoaded();
    }

    public static void myShowInter() {
        // ProcessLifecycleOwner tracks the whole app rather than one activity, so a show from any
        // visible screen passes this check.
        Lifecycle.State state = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
        // Show only while the app is at least started (onStart, onResume)
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            mInterstitialAd.show();
        }
        // Otherwise the app is in the background: log the prevented show
        else {
            Bundle bundle = new Bundle();
            bundle.putString("ad_format", "inter");
            bundle.putString("platform", "Admob");
            bundle.putString("source_screen", adScreen);
            mFirebaseAnalytics.logEvent("my_preventshowoutside", bundle);
        }
    }

    public static void myLoadInter() {
        // Skipping while loaded or loading avoids a second request on the same ad object.
        if (!mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            isError = false;
            Log.wtf("MyInter", "Try to load inter again");
        }
    }

    private static void myGoToDest() {
        // callback is called without a null check, so it must be set before any ad closes.
        callback.run();
    }

    private static void setmInterstitialAdListener() {
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                isError = true;
                Log.wtf("TAG","We have onAdFailedToLoad " + loadAdError.getMessage());
            }

            @Override
            public void onAdClosed() {
                // Requests the next ad before running the callback, so the single interstitial
                // object can be shown again later.
                Log.wtf("TAG","Try to go dest");
                mInterstitialAd.loadAd(new AdRequest.Builder().build()); // Loads inter
                isError = false;
                myGoToDest();
            }
        });
    }

    /**
     * The view is added to the container, then sized and loaded; the ad size has to be set before
     * loadAd.
     */
    public static void loadBannerIntoContainer(FrameLayout fr, String adUnitId, Context context) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        fr.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(getAdSize(context));
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * context must be an Activity because of the cast below; MainMenu passes itself.
     */
    private static AdSize getAdSize(Context context) {
        // Determine the screen width to use for the ad width.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp is pixels over density: 1080 px at density 2.625 gives 411 after truncation.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }
}
