/*
 * Checks the start screen in a fresh process. After twelve seconds it opens the main menu and
 * finishes. The menu's gauges reflect the device values set beforehand, and the ad that is ready
 * once the app is in the foreground is spent by the test button. A second case checks that a
 * splash left with back and destroyed starts nothing when its delay would have run out.
 */
package com.galronor.phonebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartSplashTest {

    @Test
    public void firstRunReachesMainMenuWithGaugesFromTheDevice() {
        // Resets the static process lifecycle, so this test starts in the state a new process has.
        Device.newProcess(RuntimeEnvironment.getApplication());
        // 8 GB RAM with 2 GB free, 100 GB data partition (capacity 128) with 32 GB free, battery 15%
        Device.set(RuntimeEnvironment.getApplication(), 8 * Device.GB, 2 * Device.GB, 100 * Device.GB, 32 * Device.GB, 15);

        StartSplash start = Robolectric.buildActivity(StartSplash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
        // 8 GB total with 2 free leaves 6 used, and 6 / 8 = 75%.
        assertEquals(75, ((ArcProgress) menu.findViewById(R.id.main_menu_arc_memory)).getProgress());
        assertEquals("6.00GB\\8.00GB", text(menu, R.id.main_menu_text_memory));
        // On a 128 GB capacity, 32 free leaves 96 used, and 96 / 128 = 75%.
        assertEquals(75, ((ArcProgress) menu.findViewById(R.id.main_menu_arc_storage)).getProgress());
        assertEquals("96.0GB\\128GB", text(menu, R.id.main_menu_text_storage));
        // The temperature arc shows the 15% battery level.
        assertEquals(15, ((ArcProgress) menu.findViewById(R.id.main_menu_arc_temp)).getProgress());
        assertEquals("LOW", text(menu, R.id.main_menu_text_temp));

        // the started app is in the foreground: "Test ad" shows the interstitial
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(MyAdWorker.myIsAdReady());
        menu.findViewById(R.id.menu_but_test).performClick();
        assertFalse(MyAdWorker.myIsAdReady());
    }

    @Test
    public void aSplashLeftWithBackOpensNothingLater() {
        ActivityController<StartSplash> splash = Robolectric.buildActivity(StartSplash.class).setup();
        // Back goes through the dispatcher; the controller then takes the activity through pause,
        // stop and destroy before its delay has passed.
        splash.get().getOnBackPressedDispatcher().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
