// Stand-in for the SuperAwesome SDK (ad service, not rebuilt): called members only.
// What the interstitial and video ads share: loads answer on the main looper; play shows, ends
// the ad and closes.
package tv.superawesome.sdk.publisher;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

class SAFullscreen {
    private final Set<Integer> loaded = new HashSet<>();
    SAInterface listener;
    boolean testMode;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    boolean hasAdAvailable(int placementId) {
        return loaded.contains(placementId);
    }

    void load(int placementId) {
        post(() -> {
            SAEvent event = loaded.add(placementId) ? SAEvent.adLoaded : SAEvent.adAlreadyLoaded;
            if (listener != null) listener.onEvent(placementId, event);
        });
    }

    void play(int placementId) {
        if (!loaded.remove(placementId)) {
            listener.onEvent(placementId, SAEvent.adFailedToShow);
            return;
        }
        listener.onEvent(placementId, SAEvent.adShown);
        post(() -> {
            listener.onEvent(placementId, SAEvent.adEnded);
            listener.onEvent(placementId, SAEvent.adClosed);
        });
    }
}
