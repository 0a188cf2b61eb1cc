// Stand-in for the InMobi SDK (ad service, not rebuilt): called members only.
// Initialization answers on the main looper.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class InMobiSdk {
    public enum LogLevel { NONE, DEBUG }

    public enum AgeGroup { BELOW_18 }

    public enum Education { HIGH_SCHOOL_OR_LESS }

    public static JSONObject gdprConsent;
    public static LogLevel logLevel = LogLevel.NONE;
    public static boolean muted;
    public static AgeGroup ageGroup;
    public static Education education;

    public static String getVersion() {
        return "9.0.9";
    }

    /**
     * Context and account id are ignored and success (null error) is always posted; the real SDK
     * can report an error.
     */
    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        gdprConsent = consent;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(null));
    }

    public static void updateGDPRConsent(JSONObject consent) {
        gdprConsent = consent;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void setApplicationMuted(boolean isMuted) {
        muted = isMuted;
    }

    public static void setAgeGroup(AgeGroup group) {
        ageGroup = group;
    }

    public static void setEducation(Education value) {
        education = value;
    }
}
