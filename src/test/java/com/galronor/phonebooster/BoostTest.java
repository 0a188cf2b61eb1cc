/*
 * Drives the boost flow through Robolectric activities, checking each intent one screen starts and
 * then building the next screen from it. Without usage access the menu goes to the permission
 * screen, which sends the user to the system's usage-access settings. Once the app-op is allowed
 * and usage stats are seeded, resuming that screen opens the app list. The list's button opens the
 * splash, which kills a background package and stores the boost time, then opens the done screen
 * after eight seconds. A second test covers the empty list.
 */
package com.galronor.phonebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.galronor.phonebooster.BoostPhone.BoostPhone;
import com.galronor.phonebooster.BoostPhone.BoostPhoneDone;
import com.galronor.phonebooster.BoostPhone.BoostPhoneSplash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BoostTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.plain(app);
        MyAdWorker.startWorker(app, null);
        // the scan's AsyncTask runs as it is executed
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Advances the main looper's clock by the given seconds and runs each task that falls due in
     * that span; the clean and start-up tests call it too.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Sets the usage-stats app-op to allowed for this process's uid and package, which is what
     * lets the permission screen move on when it resumes.
     */
    void grantUsageAccess() {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Installs the package and adds one daily usage record for it: with now at T, the record spans
     * T-60000 to T and was last used at T-1000.
     */
    void usedRecently(String packageName, String label) {
        Device.install(app, packageName, label);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(now - 60_000).setLastTimeStamp(now)
                        .setLastTimeUsed(now - 1000).build());
    }

    @Test
    public void boostListsKillsAndStoresTheTime() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // No usage access: the permission screen, which sends the user to the system's settings
        menu.findViewById(R.id.main_menu_button_one).performClick();
        Intent ask = shadowOf(menu).getNextStartedActivity();
        assertEquals(AskPermissions.class.getName(), ask.getComponent().getClassName());
        assertEquals("boost", ask.getStringExtra("action"));
        // Built from the started intent, so the screen receives the "boost" action extra.
        AskPermissions askScreen = Robolectric.buildActivity(AskPermissions.class, ask).setup().get();
        askScreen.findViewById(R.id.ask_button).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(askScreen).getNextStartedActivity().getAction());

        // Access granted and three apps used: back on the permission screen, it opens the list
        grantUsageAccess();
        usedRecently("com.example.mail", "Mail");
        usedRecently("com.example.maps", "Maps");
        usedRecently("com.example.chat", "Chat");
        // Resuming the screen, as on a return from settings, makes it find access granted, start
        // the list and finish itself.
        askScreen.onResume();
        Intent list = shadowOf(askScreen).getNextStartedActivity();
        assertEquals(BoostPhone.class.getName(), list.getComponent().getClassName());
        assertTrue(askScreen.isFinishing());

        BoostPhone boost = Robolectric.buildActivity(BoostPhone.class, list).setup().get();
        // One second of looper time lets the scan's result reach the list and hide the progress
        // bar.
        idle(1);
        ListView listView = boost.findViewById(R.id.boost_listview);
        // One row for each app seeded by usedRecently.
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals(View.GONE, boost.findViewById(R.id.boost_progressbar).getVisibility());
        assertEquals(View.GONE, boost.findViewById(R.id.boost_no_apps).getVisibility());

        boost.findViewById(R.id.boost_button_one).performClick();
        Intent splash = shadowOf(boost).getNextStartedActivity();
        assertEquals(BoostPhoneSplash.class.getName(), splash.getComponent().getClassName());
        BoostPhoneSplash splashScreen = Robolectric.buildActivity(BoostPhoneSplash.class, splash).setup().get();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow keeps only the last package passed to killBackgroundProcesses, so the check
        // accepts any of the three.
        String killed = shadowOf(am).getBackgroundPackage();
        assertTrue(killed.startsWith("com.example."));
        assertNotEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastTimeBoost", 0));

        // Eight seconds run out the splash's delay, after which it starts the done screen.
        idle(8);
        assertEquals(BoostPhoneDone.class.getName(), shadowOf(splashScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noRecentAppsShowsTheNoAppsText() {
        // Built without an intent and with no usage stats seeded, so the scan finds nothing.
        BoostPhone boost = Robolectric.buildActivity(BoostPhone.class).setup().get();
        idle(1);
        assertEquals(0, ((ListView) boost.findViewById(R.id.boost_listview)).getAdapter().getCount());
        assertEquals(View.VISIBLE, boost.findViewById(R.id.boost_no_apps).getVisibility());
    }
}
