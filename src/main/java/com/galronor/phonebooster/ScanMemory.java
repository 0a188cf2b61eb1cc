/*
 * Finds the apps used in the last day and kills their background processes. startScan() queries
 * the daily usage stats for the past 24 hours, sorts them newest use first, skips unused entries
 * and this app, removes duplicate packages and resolves each package to its label and icon.
 * boostPhone() runs a fresh scan and kills each result. saveLastTimeBoosting() stores the current
 * time under "lastTimeBoost" in the default shared preferences.
 */
package com.galronor.phonebooster;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the apps that ran recently, from usage stats (the access that
 * Utils.needPermissionForBlocking checks), and kills their background processes.
 */
public class ScanMemory {
    private final Context context;
    private final PackageManager packageManager;
    private final ActivityManager activityManager;

    public ScanMemory(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Installed apps other than this one that were used during the last day, most recent first.
     */
    public List<ProcessInfo> startScan() {
        long endTime = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Without usage access the system returns an empty list, so the scan finds nothing instead
        // of failing.
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                endTime - AlarmManager.INTERVAL_DAY, endTime);
        Collections.sort(stats, new Comparator<UsageStats>() {
            @Override
            public int compare(UsageStats a, UsageStats b) {
                // The arguments are swapped to give descending order; for example, stats last used
                // at 900 and 500 come out as 900, then 500.
                return Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed());
            }
        });

        // Daily buckets can repeat a package; the set keeps only its first, newest entry and
        // preserves the sorted order.
        Set<String> packages = new LinkedHashSet<>();
        for (UsageStats s : stats) {
            if (s.getLastTimeUsed() > 0 && !s.getPackageName().equals(context.getPackageName()))
                packages.add(s.getPackageName());
        }
        List<ProcessInfo> found = new ArrayList<>();
        for (String packageName : packages) {
            try {
                ApplicationInfo app = packageManager.getApplicationInfo(packageName, 0);
                found.add(new ProcessInfo(packageManager.getApplicationLabel(app).toString(), packageName,
                        packageManager.getApplicationIcon(app)));
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since it ran
            }
        }
        return found;
    }

    public void boostPhone() {
        for (ProcessInfo info : startScan()) {
            // killBackgroundProcesses affects only processes that are not in the foreground, and
            // it needs the KILL_BACKGROUND_PROCESSES permission.
            activityManager.killBackgroundProcesses(info.packageName);
            Log.wtf("Boost", "killed " + info.packageName);
        }
    }

    public void saveLastTimeBoosting() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("lastTimeBoost", System.currentTimeMillis());
        editor.apply();
    }
}
