// Stand-in for the SuperAwesome SDK (ad service, not rebuilt): called members only.
package tv.superawesome.sdk.publisher;

import android.app.Application;

public class AwesomeAds {
    public static boolean loggingEnabled;

    public static void init(Application app, boolean logging) {
        loggingEnabled = logging;
    }
}
