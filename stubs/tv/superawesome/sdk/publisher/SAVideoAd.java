// Stand-in for the SuperAwesome SDK (ad service, not rebuilt): called members only.
package tv.superawesome.sdk.publisher;

import android.content.Context;

public class SAVideoAd {
    private static final SAFullscreen ads = new SAFullscreen();

    public static void setListener(SAInterface listener) {
        ads.listener = listener;
    }

    public static void enableTestMode() {
        ads.testMode = true;
    }

    public static boolean hasAdAvailable(int placementId) {
        return ads.hasAdAvailable(placementId);
    }

    public static void load(int placementId, Context context) {
        ads.load(placementId);
    }

    /**
     * Does nothing here; in the SDK it toggles the video's close button.
     */
    public static void setCloseButton(boolean value) {}

    public static void play(int placementId, Context context) {
        ads.play(placementId);
    }
}
