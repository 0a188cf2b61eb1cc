/*
 * Follows the app manager from the main menu. It lists the installed apps and starts the system
 * uninstall for a tapped one. It also reacts to a package removal: with a toast while its screen
 * is open, and with a custom notification once the screen is closed. setUp installs three apps
 * through Device, and the list is expected to hold exactly those three. removed() delivers a
 * package-removed broadcast. texts() builds a notification's custom view to read its three text
 * fields.
 */
package com.galronor.phonebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.plain(app);
        MyAdWorker.startWorker(app, null);
        // Labels are lowercased into package names, e.g. "Radio" becomes com.example.radio, which
        // the uninstall check below expects.
        for (String name : new String[]{"Notes", "Radio", "Camera"})
            Device.install(app, "com.example." + name.toLowerCase(), name);
    }

    void removed(String packageName) {
        // The data URI uses the package: scheme that the platform's package broadcasts carry.
        Device.deliver(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
    }

    /** The texts of a custom notification's views: title, text, button. */
    static String[] texts(Context context, Notification n) {
        // RemoteViews.apply inflates the notification's layout into real views under a throwaway
        // parent, so their text can be read. A notification with no contentView fails here with a
        // null pointer.
        View v = n.contentView.apply(context, new FrameLayout(context));
        return new String[]{((TextView) v.findViewById(R.id.title)).getText().toString(),
                ((TextView) v.findViewById(R.id.text)).getText().toString(),
                ((TextView) v.findViewById(R.id.button_text)).getText().toString()};
    }

    @Test
    public void listsAppsUninstallsAndToastsWhileOpen() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.main_menu_button_four).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(AppManager.class.getName(), open.getComponent().getClassName());

        ActivityController<AppManager> controller = Robolectric.buildActivity(AppManager.class, open).setup();
        ListView list = controller.get().findViewById(R.id.app_manager_listview);
        assertEquals(3, list.getAdapter().getCount());
        // The adapter's order is not assumed: the Radio row is found by its label before it is
        // clicked.
        int radio = -1;
        for (int i = 0; i < 3; i++)
            if ("Radio".equals(((ProcessInfo) list.getAdapter().getItem(i)).label)) radio = i;
        list.performItemClick(null, radio, radio);
        Intent uninstall = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.radio", uninstall.getDataString());


        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        removed("com.example.radio");
        // While the screen is open, the removal shows toast_text_1 and posts no notification.
        assertEquals(app.getString(R.string.toast_text_1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // closed: the next removal posts the notification that opens the start screen
        controller.pause().stop().destroy();
        // The toast record is cleared so the null check below sees only toasts from the second
        // removal.
        ShadowToast.reset();
        removed("com.example.notes");
        assertNull(ShadowToast.getLatestToast());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("nicecleaner", n.getChannelId());
        assertEquals(app.getString(R.string.push_removal_title), texts(app, n)[0]);
        assertEquals(app.getString(R.string.push_removal_text), texts(app, n)[1]);
        assertEquals(app.getString(R.string.push_removal_button), texts(app, n)[2]);
        // Tapping the notification is expected to open the splash screen. The target is read from
        // the pending intent's saved intent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartSplash.class.getName(), tap.getComponent().getClassName());
        assertTrue(n.contentView != null);
    }
}
