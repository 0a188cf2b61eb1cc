package com.galronor.phonebooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Environment;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Sets the device state that the gauges read: memory, the data partition and the battery.
 */
public class Device {
    public static final long GB = 1024L * 1024 * 1024;

    public static void set(Application app, long totalMem, long availMem, long dataBytes, long dataAvail, int level) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = totalMem;
        mi.availMem = availMem;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (dataBytes / ShadowStatFs.BLOCK_SIZE),
                (int) (dataAvail / ShadowStatFs.BLOCK_SIZE), (int) (dataAvail / ShadowStatFs.BLOCK_SIZE));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);
    }

    /** Installs an app that the user can remove. */
    public static void install(Application app, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * A new process: the process lifecycle as a new process has it (its owner is static, so it
     * keeps what earlier tests in this JVM left), then the start command's process start.
     */
    public static void newProcess(Application app) {
        try {
            Object owner = ProcessLifecycleOwner.get();
            for (String counter : new String[]{"mStartedCounter", "mResumedCounter"}) {
                Field f = ProcessLifecycleOwner.class.getDeclaredField(counter);
                f.setAccessible(true);
                f.setInt(owner, 0);
            }
            for (String sent : new String[]{"mPauseSent", "mStopSent"}) {
                Field f = ProcessLifecycleOwner.class.getDeclaredField(sent);
                f.setAccessible(true);
                f.setBoolean(owner, true);
            }
            Field registry = ProcessLifecycleOwner.class.getDeclaredField("mRegistry");
            registry.setAccessible(true);
            registry.set(owner, new LifecycleRegistry(ProcessLifecycleOwner.get()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        LaunchApp.startProcess(app);
    }

    /** A plain device: 4 GB of RAM with 2 free, 30 GB of storage with 10 free, battery at 50%. */
    public static void plain(Application app) {
        set(app, 4 * GB, 2 * GB, 30 * GB, 10 * GB, 50);
    }

    /**
     * Delivers a broadcast to the receivers that the manifest registers for it, as the system
     * would. Robolectric's own delivery drops the manifest's data schemes.
     */
    public static void deliver(Application app, Intent intent) {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers.isEmpty()) throw new AssertionError("no receiver for " + intent);
        for (ResolveInfo info : receivers) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
