/*
 * Checks how the app shows ads under Robolectric: the app-open ad on a later launch, and the
 * interstitial from the done screen and the main menu's test button. It also covers logging
 * instead of showing while the screen is in the background, the isError flag after a failed load,
 * and the banner's width in each ad container. MyAdWorker keeps the interstitial, its readiness,
 * isError and callback in static fields, so most tests start the worker themselves and wait with
 * BoostTest.idle between steps before asserting.
 */
package com.galronor.phonebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.galronor.phonebooster.BatterySaver.BatterySaverE;
import com.galronor.phonebooster.BoostPhone.BoostPhone;
import com.galronor.phonebooster.BoostPhone.BoostPhoneDone;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.newProcess(app);
        Device.plain(app);
    }

    @Test
    public void laterLaunchShowsTheAppOpenAdThenTheMainMenu() {
        // The firstTime preference is set to true before any screen opens. With it, the splash is
        // expected to take the app-open path and go on to MainMenu.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstTime", true).apply();
        BoostTest.idle(0);
        // The ad must already be loaded before the splash is built, so the splash finds it at
        // once.
        assertTrue(MyApplication.appOpenManager.isAdAvailable());
        StartSplash start = Robolectric.buildActivity(StartSplash.class).setup().get();
        BoostTest.idle(3);
        // shown and dismissed at the first poll, long before the 11 s timeout
        assertEquals(MainMenu.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
        // Once the ad is dismissed, the splash finishes and fromStartSplash is back to false.
        assertFalse(AppOpenManager.fromStartSplash);
        BoostTest.idle(1);
        // After one more idle a new app-open ad is expected to be loaded again.
        assertTrue(MyApplication.appOpenManager.isAdAvailable());
    }

    @Test
    public void doneScreenShowsTheInterstitialThenCloses() {
        MyAdWorker.startWorker(app, null);
        BoostTest.idle(1);
        assertTrue(MyAdWorker.myIsAdReady());
        BoostPhoneDone done = Robolectric.buildActivity(BoostPhoneDone.class).setup().get();
        done.findViewById(R.id.boost_done_button).performClick();
        // The click uses up the loaded ad at once, but the screen stays open until the ad's close
        // callback runs during the next idle.
        assertFalse(MyAdWorker.myIsAdReady());
        assertFalse(done.isFinishing());
        BoostTest.idle(1);
        // closed: the screen's callback ran and the next ad is loaded
        assertTrue(done.isFinishing());
        assertTrue(MyAdWorker.myIsAdReady());
    }

    @Test
    public void mainMenuTestButtonShowsTheInterstitial() {
        MyAdWorker.startWorker(app, null);
        // A one-element array lets the anonymous callback count closes from inside.
        final int[] closed = {0};
        // Assigned before MainMenu is built. The test expects it to run exactly once, when the
        // interstitial shown by the test button closes.
        MyAdWorker.callback = new MyAdCallback() {
            @Override
            public void run() {
                closed[0]++;
            }
        };
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        BoostTest.idle(1);
        menu.findViewById(R.id.menu_but_test).performClick();
        BoostTest.idle(1);
        assertEquals(1, closed[0]);
    }

    @Test
    public void inTheBackgroundTheShowIsLoggedNotShown() {
        MyAdWorker.startWorker(app, null);
        ActivityController<BoostPhoneDone> controller = Robolectric.buildActivity(BoostPhoneDone.class).setup();
        BoostTest.idle(1);
        // pause() and stop() put the screen in the background before the show request below.
        controller.pause().stop();
        BoostTest.idle(1);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        // The count is taken first, so only events added by myShowInter are checked.
        int events = analytics.events.size();
        MyAdWorker.myShowInter();
        // Nothing is shown, so the ad stays ready. Exactly one event is logged, named
        // my_preventshowoutside, with the screen's simple class name as source_screen.
        assertTrue(MyAdWorker.myIsAdReady());
        assertEquals(events + 1, analytics.events.size());
        FirebaseAnalytics.Event event = analytics.events.get(events);
        assertEquals("my_preventshowoutside", event.name);
        assertEquals("BoostPhoneDone", event.params.getString("source_screen"));
    }

    @Test
    public void failedLoadSetsIsErrorUntilTheNextLoad() {
        MyAdWorker.startWorker(app, null);
        BoostTest.idle(1);
        MyAdWorker.mInterstitialAd.show();
        // the network stops serving this ad unit
        MyAdWorker.mInterstitialAd.setAdUnitId("");
        BoostTest.idle(1);
        // isError stays set after the failed load. myLoadInter clears it as soon as it starts a
        // new request, before that request finishes.
        assertTrue(MyAdWorker.isError);
        MyAdWorker.myLoadInter();
        assertFalse(MyAdWorker.isError);
        // skipped while loading: no second request
        assertTrue(MyAdWorker.mInterstitialAd.isLoading());
    }

    @Test
    public void bannerFillsEachContainerAtTheAdaptiveWidth() {
        MyAdWorker.startWorker(app, null);
        // Screens and their container ids are paired by index.
        Class<?>[] screens = {MainMenu.class, BoostPhone.class, BatterySaverE.class};
        int[] containers = {R.id.main_menu_adcontainer, R.id.boost_adcontainer, R.id.battery_adcontainer};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            BoostTest.idle(1);
            AdView banner = (AdView) ((FrameLayout) screen.findViewById(containers[i])).getChildAt(0);
            float density = app.getResources().getDisplayMetrics().density;
            // The expected width is the screen width in dp: pixels divided by density, truncated.
            // For example, 1080 px at density 2.625 gives 411.
            assertEquals((int) (app.getResources().getDisplayMetrics().widthPixels / density), banner.getAdSize().getWidth());
            // After loading, the banner holds exactly one child view.
            assertEquals(1, banner.getChildCount());
        }
    }
}
