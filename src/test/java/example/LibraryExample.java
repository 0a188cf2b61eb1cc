/*
 * Runs the library end to end under Robolectric, as an app would and then as an engine plug-in
 * would, printing each callback. It first initializes mediation and waits until both interstitial
 * and rewarded ads are ready, then shows each in turn and waits for it to close. It then builds
 * the plug-in bridge from JSON and drives it by integer type ids. Last, it prints the synced clock
 * before and after a GPS fix. Callbacks and the polling loops share state through one-element
 * boolean arrays.
 */
package example;

import android.app.Activity;
import android.location.Location;

import com.cleversolutions.Looping;
import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdLoadCallback;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.ads.platforms.CASBridge;
import com.startapp.networkTest.NetworkTester;
import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.time.NetworkTimeClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The library's use, as an app or an engine plug-in makes it. Not a test: no Surefire pattern
 * matches it; the README's command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /**
     * Builds a callback that prints each event prefixed by name. onClosed also sets closed[0],
     * which ends the caller's wait. The flag is an array because the anonymous class can only
     * capture an effectively final local, but it can still write into an array slot.
     */
    static AdCallback printing(String name, boolean[] closed) {
        return new AdCallback() {
            public void onShown(AdStatusHandler ad) {
                System.out.println(name + ": shown by " + ad.getIdentifier());
            }

            public void onShowFailed(String message) {
                System.out.println(name + ": show failed: " + message);
            }

            public void onClicked() {
                System.out.println(name + ": clicked");
            }

            public void onComplete() {
                System.out.println(name + ": complete");
            }

            public void onClosed() {
                System.out.println(name + ": closed");
                closed[0] = true;
            }
        };
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set by the initialization callback so the wait below can see that initialization has
        // answered.
        boolean[] initialized = {false};
        // an empty ID means the package name; the networks come from res/raw/cas_settings.json
        MediationManager manager = CAS.initialize(activity, "", 15, false, (success, error) -> {
            // Appends the error only when it is non-null, so a success prints just "initialized:
            // true".
            System.out.println("initialized: " + success + (error == null ? "" : " " + error));
            initialized[0] = true;
        });
        manager.getOnAdLoadEvent().add(new AdLoadCallback() {
            public void onAdLoaded(AdType type) {
                System.out.println(type + " loaded");
            }

            public void onAdFailedToLoad(AdType type, String error) {
                System.out.println(type + " failed to load: " + error);
            }
        });
        // Blocks until initialization has answered and both types report ready, so the shows below
        // start only after that.
        Looping.INSTANCE.until(() -> initialized[0] && manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded));

        for (AdType type : new AdType[]{AdType.Interstitial, AdType.Rewarded}) {
            // A fresh flag for each type, so the wait for the second show does not end at once on
            // the first show's flag.
            boolean[] closed = {false};
            manager.show(type, printing(type.name(), closed));
            // Each type is shown only after the previous one has closed.
            Looping.INSTANCE.until(() -> closed[0]);
        }

        // an engine plug-in's part: the bridge, made from the plug-in's JSON, driven by type ids
        CASBridge bridge = new CASBridge(activity, "{\"appID\":\"plugin.example\",\"pluginName\":\"Engine\",\"bPosition\":1}");
        // The bridge takes the type as its ordinal in AdType rather than the enum itself.
        int interstitial = AdType.Interstitial.ordinal();
        Looping.INSTANCE.until(() -> bridge.isAdReady(interstitial));
        System.out.println("bridge order: " + bridge.getMediationOrder(interstitial));
        System.out.println("bridge status: " + bridge.getMediationStatus(interstitial));
        // A separate flag, so the closes seen in the loop above do not satisfy this wait.
        boolean[] closed = {false};
        bridge.show(interstitial, printing("Bridge interstitial", closed));
        Looping.INSTANCE.until(() -> closed[0]);

        // the synced clock: the device's time until NTP answers, then a GPS fix
        print(NetworkTimeClock.getTimeInfo());
        Location fix = new Location("gps");
        // Stamps the fix 1500 ms after the current device time, so the GPS time does not match the
        // device clock.
        fix.setTime(System.currentTimeMillis() + 1500);
        NetworkTester.getTimeClock().updateFromGps(fix);
        print(NetworkTimeClock.getTimeInfo());
    }

    /**
     * Prints every TimeInfo field on one line. The offset is printed as hours, and drift and time
     * since sync as milliseconds.
     */
    static void print(TimeInfo t) {
        System.out.println("time: " + t.TimeSource + " synced=" + t.IsSynced + " " + t.TimestampDateTime
                + " (tableau " + t.TimestampTableau + ", offset " + t.TimestampOffset + " h, drift "
                + t.DeviceDriftMillis + " ms, " + t.MillisSinceLastSync + " ms since sync)");
    }
}
