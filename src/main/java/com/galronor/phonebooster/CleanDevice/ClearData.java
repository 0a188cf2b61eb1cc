/*
 * Cleanup helpers for the clean flow. searchAPKfiles walks the public Downloads tree and deletes
 * each file ending in .apk. On API 23 and below clearCache invokes PackageManager's freeStorage
 * found by reflection; on API 26 and up clearCacheApi26 totals and logs the cache of non-system
 * apps, then requests every allocatable byte on the files volume from StorageManager, which lets
 * the system clear cached data to meet it. Exceptions in both cache routines are swallowed.
 */
package com.galronor.phonebooster.CleanDevice;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClearData {
    private Context context;
    private PackageManager packageManager;
    public ClearData(Context context) {
        this.packageManager = context.getPackageManager();
        this.context = context;
    }
    // calls the hidden PackageManager.freeStorage through reflection
    public void clearCache()
    {
        if (android.os.Build.VERSION.SDK_INT <=  Build.VERSION_CODES.M)
        {
            // The runtime PackageManager class declares methods beyond the public API; the loop
            // stops after the first method named freeStorage, whether invoking it worked or threw.
            Method[] methods = packageManager.getClass().getDeclaredMethods();
            for (Method m : methods)
            {
                if (m.getName().equals("freeStorage"))
                {
                    try {
                        // Long.MAX_VALUE asks for as much space as possible; if the found method's
                        // parameters don't fit a long and a null, invoke throws and the exception
                        // is ignored.
                        m.invoke(packageManager, Long.MAX_VALUE, null);
                        break;
                    } catch (Exception ignore) {
                        break;
                    }
                }

            }
        }
    }

    public void clearCacheApi26() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try {
                long cache = 0;
                StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                StorageStatsManager stats = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                // UUID of the volume holding this app's files directory; the allocation below
                // targets the same volume.
                UUID mUUID = mStorageManager.getUuidForPath(context.getFilesDir());
                long allocatableBytes = mStorageManager.getAllocatableBytes(mUUID);
                Log.wtf("clearCacheApi26", "availableBytes: " + allocatableBytes);


                List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                for (ApplicationInfo app : packages) {
                    // skip system apps and this app
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !context.getPackageName().equals(app.packageName)) {
                        Log.wtf("clearCacheApi26", "Installed package: " + app.packageName);
                        // Any exception here, such as a SecurityException when usage access is not
                        // granted, jumps to the empty catch and skips allocateBytes.
                        StorageStats storageStats = stats.queryStatsForPackage(StorageManager.UUID_DEFAULT, app.packageName, android.os.Process.myUserHandle());
                        cache += storageStats.getCacheBytes();
                    }
                }
                Log.wtf("clearCacheApi26", "Total Cache: " + cache);

                mStorageManager.allocateBytes(mUUID, allocatableBytes);
            } catch (Exception ed) {}
        }
    }
    public void searchAPKfiles() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Log.wtf("Root", root.getAbsolutePath());
        // A new finder per call, so its result list starts empty.
        FileExtensionFinder fileExtensionFinder = new FileExtensionFinder(".apk");
        List<File> foundFiles = fileExtensionFinder.findFiles(root);

        if(foundFiles.size()==0){
            Log.wtf("Files", "Files not found");
        }

        for (File file:foundFiles) {
            // The path is logged whether or not delete returned true.
            file.delete();
            Log.wtf("File found", file.getAbsolutePath());
        }
    }
    /**
     * Recursive collector: findFiles descends into directories and adds each file whose
     * lower-cased name ends with the given suffix to one shared list, which every call returns.
     */
    public class FileExtensionFinder implements FileFilter {

        private final String fileName;
        private final List<File> foundFiles;

        public FileExtensionFinder(String fileName) {
            this.fileName = fileName;

            this.foundFiles = new ArrayList<>();
        }

        @Override
        public boolean accept(File pathname) {
            // Only the file name is lower-cased, so "Game.APK" matches ".apk", but a suffix passed
            // in upper case would match nothing.
            return pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(fileName);
        }

        public List<File> findFiles(File... files) {

            // listFiles returns null when a directory cannot be read, and the recursion passes
            // that result straight in, hence the check.
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        findFiles(file.listFiles(this));
                    } else if (file.getName().toLowerCase().endsWith(fileName)) {
                        foundFiles.add(file);
                    }
                }
            }
            return foundFiles;
        }
    }

}
