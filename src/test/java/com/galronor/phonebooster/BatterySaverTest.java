/*
 * Covers the battery saver. Enabling it writes low-power system settings, and disabling it writes
 * back the values the user had before. Without write-settings access, the app goes through a
 * permission screen first. writeSettings() grants or denies the app op that Settings.System writes
 * depend on, setting() reads one system value back, and press() walks one button press through the
 * saver, splash and done screens and returns the done text. Each test writes the starting values
 * and the app op itself, so the expected numbers follow from its own setup.
 */
package com.galronor.phonebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galronor.phonebooster.BatterySaver.BatterySaverDone;
import com.galronor.phonebooster.BatterySaver.BatterySaverE;
import com.galronor.phonebooster.BatterySaver.BatterySaverSplash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BatterySaverTest {
    Application app;
    ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Device.plain(app);
        MyAdWorker.startWorker(app, null);
    }

    /**
     * mode is an AppOpsManager constant such as MODE_ALLOWED or MODE_ERRORED. It applies to this
     * app's own uid and package.
     */
    void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Throws SettingNotFoundException when the name was never written, so only settings put
     * earlier in the test are read.
     */
    int setting(String name) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(resolver, name);
    }

    /** From the saver screen through the splash to the done screen; returns its text. */
    String press(BatterySaverE saver, int button) {
        // The click starts the splash, which is built from that same intent. After idle(8) the
        // splash must have started the done screen, or the assertion below fails.
        saver.findViewById(button).performClick();
        Intent splash = shadowOf(saver).getNextStartedActivity();
        BatterySaverSplash splashScreen = Robolectric.buildActivity(BatterySaverSplash.class, splash).setup().get();
        BoostTest.idle(8);
        Intent done = shadowOf(splashScreen).getNextStartedActivity();
        assertEquals(BatterySaverDone.class.getName(), done.getComponent().getClassName());
        BatterySaverDone doneScreen = Robolectric.buildActivity(BatterySaverDone.class, done).setup().get();
        // The text shows which action ran: battery_saver_enabled or battery_saver_disabled.
        return ((TextView) doneScreen.findViewById(R.id.battery_done_text)).getText().toString();
    }

    @Test
    public void enableThenDisableRestoresTheUsersSettings() throws Exception {
        // The starting values differ from the saver's own (brightness 15, timeout 5000 ms,
        // rotation off), so a restore can be told apart from no change at all.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 120);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        writeSettings(AppOpsManager.MODE_ALLOWED);

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.main_menu_button_three).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(BatterySaverE.class.getName(), open.getComponent().getClassName());

        BatterySaverE saver = Robolectric.buildActivity(BatterySaverE.class, open).setup().get();
        assertEquals(app.getString(R.string.battery_saver_enabled), press(saver, R.id.battery_enable));
        // Enabling is expected to write brightness 15, a 5 s screen-off timeout and auto-rotation
        // off.
        assertEquals(15, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(5000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));

        // a second visit keeps the first snapshot, not the saver's values
        saver = Robolectric.buildActivity(BatterySaverE.class, open).setup().get();
        assertEquals(app.getString(R.string.battery_saver_disabled), press(saver, R.id.battery_disable));
        assertEquals(120, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(60000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));

        // the next round keeps what the user has chosen since
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        press(Robolectric.buildActivity(BatterySaverE.class, open).setup().get(), R.id.battery_enable);
        press(Robolectric.buildActivity(BatterySaverE.class, open).setup().get(), R.id.battery_disable);
        // 200, not 120: the enable in this round took a new snapshot.
        assertEquals(200, setting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void withoutAccessTheDialogLeadsToTheSettingsScreenAndBack() {
        // MODE_ERRORED denies access, so the menu button opens AskPermissions instead of the
        // saver.
        writeSettings(AppOpsManager.MODE_ERRORED);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.main_menu_button_three).performClick();
        Intent ask = shadowOf(menu).getNextStartedActivity();
        assertEquals(AskPermissions.class.getName(), ask.getComponent().getClassName());
        // The "saver" action extra is what the later check relies on, when AskPermissions goes on
        // to BatterySaverE after access is granted.
        assertEquals("saver", ask.getStringExtra("action"));

        AskPermissions askScreen = Robolectric.buildActivity(AskPermissions.class, ask).setup().get();
        askScreen.findViewById(R.id.ask_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the work queued by the dialog click runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(askScreen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The same launch is expected as a request for result with code 101.
        assertEquals(101, shadowOf(askScreen).getNextStartedActivityForResult().requestCode);

        // back with access
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Calling onResume directly mimics returning from the settings screen. With access
        // granted, the screen starts the saver and finishes itself.
        askScreen.onResume();
        assertEquals(BatterySaverE.class.getName(), shadowOf(askScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(askScreen.isFinishing());
    }
}
