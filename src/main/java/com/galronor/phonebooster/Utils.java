/*
 * Reads device statistics into public fields: RAM from ActivityManager, internal storage from
 * StatFs on the data directory, and battery level and temperature from the sticky battery
 * broadcast. It also checks whether usage-stats access is missing. The reading methods fill fields
 * rather than return values, so each must run before its fields are read; getCapacity in
 * particular depends on internalStorageInfo. Two static values, startTimeSleep and
 * runningActivities, are shared across the app.
 */
package com.galronor.phonebooster;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.List;

public class Utils {
    public static long startTimeSleep = 0;
    public static int runningActivities = 0;
    public long totalMem;
    public long availMem;
    private ActivityManager activityManager;
    private Context context;
    public long internalMemAvail;
    public long internalMemTotal;
    public long internalMemTest;
    public float batteryLevel;
    public int batteryTemp;

    public Utils(Context context) {
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.context = context;
    }

    /**
     * Fills totalMem and availMem, both in bytes.
     */
    public void getRamInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        totalMem = mi.totalMem;
        availMem = mi.availMem;

    }

    /**
     * Available bytes count only the blocks apps may use; getFreeBytes also counts blocks reserved
     * for the system, so internalMemTest can be larger.
     */
    public void internalStorageInfo() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long totalBlocks = stat.getBlockCountLong();
        internalMemAvail = blockSize * availableBlocks;
        internalMemTotal = blockSize * totalBlocks;
        internalMemTest = stat.getFreeBytes();
        Log.wtf("Mem", "internalMemAvail " + internalMemAvail);
        Log.wtf("Mem", "internalMemTest " + internalMemTest);
    }


    /**
     * Divides by 2^30 and rounds up, then doubles from 1. For example, 54,000,000,000 bytes gives
     * about 50.3, ceil 51, and doubling runs 2, 4 ... 64, returning 64. If internalStorageInfo has
     * not run, the total is 0 and the do-while still returns 2.
     */
    public int getCapacity() {
        double doubleTotal = internalMemTotal / 1073741824d;
        Log.wtf("doubleTotal", "doubleTotal is " + doubleTotal);
        int totalGbInt = (int) Math.ceil(doubleTotal);

        Log.wtf("Total Mem Int", "Total Mem Int is " + totalGbInt);

        // smallest power of two (at least 2) not below the size in GB
        int totalSpaceDevice = 1;
        do {
            totalSpaceDevice = totalSpaceDevice * 2;
        } while(totalSpaceDevice < totalGbInt);
        Log.wtf("Capacity", "Capacity is " + totalSpaceDevice);
        return totalSpaceDevice;
    }

    public void batteryTemperature(Context ctxt) {
        // Registering a null receiver for the sticky battery intent returns the last broadcast
        // without subscribing.
        Intent intent = ctxt.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryTempDev = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius: 315 becomes 31.5, and the int cast
        // truncates it to 31. A missing extra gives 0.
        batteryTemp = (int) ((float) batteryTempDev / 10.0f);
    }

    public void getBatteryLevel(Context ctxt) {
        Intent batteryIntent = ctxt.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // A missing extra falls back to 50; otherwise level 45 with scale 100 gives 45.0.
        if(level == -1 || scale == -1) {
            batteryLevel = 50.0f;
        }
        else {
            batteryLevel = ((float)level / (float)scale) * 100.0f;
        }
    }


    @TargetApi(21)
    public boolean needPermissionForBlocking(Context context){
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            if(mode != AppOpsManager.MODE_ALLOWED)
                return true;

            long endTime = System.currentTimeMillis();
            long beginTime = endTime - 10000;
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
            if(null == stats || stats.isEmpty()){
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }

    }

}
