/*
 * Keeps at most one loaded app-open ad for the process and shows it over whichever activity was
 * last started or resumed. Lifecycle callbacks keep currentActivity up to date. fetchAd() loads a
 * portrait ad unless one is loading or already waiting, and showAdIfAvailable() either shows the
 * held ad or starts a load. After a dismissal it loads the next ad and, if fromStartSplash is set,
 * clears the flag and runs callback.
 */
package com.galronor.phonebooster;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads the app-open ad as soon as the app starts and shows it over the current activity.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Set by the start screen; the dismissal of the ad then runs callback.
     */
    public static boolean fromStartSplash = false;
    public static MyAdCallback callback;

    private final Application application;
    private AppOpenAd appOpenAd;
    private boolean isLoading = false;
    private Activity currentActivity;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        fetchAd();
    }

    public void fetchAd() {
        // One request at a time, and none while an ad waits to be shown.
        if (isLoading || isAdAvailable()) return;
        // This is set before the load call and cleared in both callbacks, so a failed load lets
        // the next fetchAd try again.
        isLoading = true;
        AppOpenAd.load(application, application.getString(R.string.admob_open_id), new AdRequest.Builder().build(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        isLoading = false;
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        isLoading = false;
                        Log.wtf("AppOpen", "onAppOpenAdFailedToLoad " + loadAdError.getMessage());
                    }
                });
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    public void showAdIfAvailable() {
        // With no ad or no current activity the call only starts a load and shows nothing, so a
        // later call is needed to show the ad.
        if (!isAdAvailable() || currentActivity == null) {
            fetchAd();
            return;
        }
        AppOpenAd ad = appOpenAd;
        // An ad is shown once; the next one loads after this one is dismissed.
        appOpenAd = null;
        ad.show(currentActivity, new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                fetchAd();
                if (fromStartSplash) {
                    fromStartSplash = false;
                    // callback must be set whenever fromStartSplash is true, or this throws a
                    // NullPointerException.
                    callback.run();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity clears the reference, so destroying an older activity keeps
        // the current one, and a destroyed activity is not held.
        if (currentActivity == activity) currentActivity = null;
    }
}
