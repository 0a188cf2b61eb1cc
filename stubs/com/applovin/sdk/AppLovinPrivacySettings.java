// Stand-in for the AppLovin SDK (ad service, not rebuilt): called members only.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static Boolean hasUserConsent;
    public static Boolean doNotSell;
    public static Boolean isAgeRestrictedUser;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        isAgeRestrictedUser = value;
    }
}
