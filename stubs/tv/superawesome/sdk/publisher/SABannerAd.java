// Stand-in for the SuperAwesome SDK (ad service, not rebuilt): called members only.
// The banner is a plain grey placeholder; load answers on the main looper and play shows it.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class SABannerAd extends FrameLayout {
    private SAInterface listener;
    private int placementId;
    private boolean available;
    public boolean testMode;

    public SABannerAd(Context context) {
        super(context);
    }

    public void setListener(SAInterface listener) {
        this.listener = listener;
    }

    public void setTestMode(boolean value) {
        testMode = value;
    }

    public void setColorTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void load(int placementId) {
        this.placementId = placementId;
        SAFullscreen.post(() -> {
            available = true;
            listener.onEvent(placementId, SAEvent.adLoaded);
        });
    }

    public void play(Context context) {
        if (!available) {
            listener.onEvent(placementId, SAEvent.adFailedToShow);
            return;
        }
        setBackgroundColor(Color.LTGRAY);
        listener.onEvent(placementId, SAEvent.adShown);
    }

    public boolean hasAdAvailable() {
        return available;
    }

    public void close() {
        available = false;
        setBackgroundColor(Color.TRANSPARENT);
    }
}
