/*
 * Runs the app once, without checking results. main runs this class through JUnit and exits with
 * its result. The single test creates the providers, sets the device, finds the launcher activity
 * and lets the start screen run for twelve seconds. It then prints the main menu's visible view
 * tree. startProcess is shared with Device.newProcess, which resets the process lifecycle before
 * calling it.
 */
package com.galronor.phonebooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start command: launches the manifest's launcher activity as Android would, on a device with
 * 4 GB of RAM (1.5 GB free), 64 GB of storage (20 GB free) and 80% battery, lets the start screen
 * run on to the main menu and prints what it shows. Not a test: no Surefire pattern matches it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    public static void main(String[] args) {
        // Exit status is 0 only when every test in the class passed, and 1 otherwise.
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Providers come first, as the platform creates them before any activity.
        startProcess(app);
        Device.set(app, 4 * Device.GB, 3 * Device.GB / 2, 60 * Device.GB, 20 * Device.GB, 80);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity answering MAIN with the LAUNCHER category in this package; an empty
        // result throws here.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        System.out.println("launcher activity: " + launcher.activityInfo.name);

        Activity start = Robolectric.buildActivity(StartSplash.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("start screen finished: " + start.isFinishing() + ", opened " + next.getComponent().getClassName());

        // Built from the intent the splash started, so any extras it set reach the menu.
        Activity menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(menu.getWindow().getDecorView(), "");
    }

    /** The host's part at process start: Android creates the providers that the manifest declares. */
    static void startProcess(Application app) {
        try {
            // Instantiates each provider the package declares by its class name and creates it
            // with its ProviderInfo.
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Walks the tree depth first, indenting two spaces per level; a printed line looks like
     * TextView #main_menu_text_memory "6.00GB\8.00GB".
     */
    private static void print(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String what = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\""
                : v instanceof ArcProgress ? " " + ((ArcProgress) v).getProgress() + "%" : "";
        // Prints a visible view only when it shows text or a percentage, or is a group with an id;
        // && binds tighter than ||, and children are still visited under a view that is not
        // printed.
        if (v.getVisibility() == View.VISIBLE && (!what.isEmpty() || v instanceof ViewGroup && !id.isEmpty()))
            System.out.println(indent + v.getClass().getSimpleName() + id + what);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
