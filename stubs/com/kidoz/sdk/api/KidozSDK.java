// Stand-in for the Kidoz SDK (ad service, not rebuilt): called members only.
// Initialization and loads answer on the main looper.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView;

public class KidozSDK {
    private static boolean initialised;
    private static SDKEventListener listener;
    public static boolean loggingEnabled;

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static String getSDKVersion() {
        return "0.8.8.8";
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static boolean isInitialised() {
        return initialised;
    }

    public static void setSDKListener(SDKEventListener l) {
        listener = l;
    }

    /**
     * App id and token are ignored and initialization always succeeds here; the real SDK can call
     * onInitError.
     */
    public static void initialize(Activity activity, String appId, String token) {
        post(() -> {
            initialised = true;
            if (listener != null) listener.onInitSuccess();
        });
    }

    public static KidozBannerView getKidozBanner(Activity activity) {
        return new KidozBannerView(activity);
    }
}
