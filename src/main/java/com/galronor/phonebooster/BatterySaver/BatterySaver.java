/*
 * Applies and reverts a low-power profile through system settings: screen brightness, screen-off
 * timeout and auto-rotate. getSystemParams copies the current three values into the SYSTEM_PREFS
 * preferences, enableBatterySaver overwrites them with fixed low values, and disableBatterySaver
 * writes the copy back and clears it. The copy must be taken before enabling, or there is nothing
 * to restore. All writes need the write-settings permission: checkPermissions reports it, and
 * getPermissions asks for it through a settings-screen dialog on API 23 and later, or a runtime
 * request below that.
 */
package com.galronor.phonebooster.BatterySaver;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.galronor.phonebooster.R;

public class BatterySaver {

    Context context;
    Window window;
    Activity activity;
    /**
     * Holds the ParamsSet flag and the three saved setting values, which getSystemParams writes
     * and disableBatterySaver reads.
     */
    SharedPreferences sharedPreferences;
    DialogFragment modal;

    /**
     * The context serves settings access and dialogs, and the activity serves permission checks
     * and starting the settings screen; BatterySaverE passes itself for both.
     */
    public BatterySaver(Context _context, Window _window, Activity _activity) {
        context = _context;
        window = _window;
        activity = _activity;
        sharedPreferences = context.getSharedPreferences("SYSTEM_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Writes the saver profile: brightness 15 on the 0–255 scale of SCREEN_BRIGHTNESS, a 5000 ms
     * screen-off timeout (5 * 1000) and auto-rotate off (0). It records nothing, so the old values
     * survive only if getSystemParams ran first.
     */
    public void setScreenBrightness() {
        ContentResolver cResolver = context.getContentResolver();
        Settings.System.putInt(
                cResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                15
        );
        Settings.System.putInt(
                cResolver,
                Settings.System.SCREEN_OFF_TIMEOUT,
                5 * 1000
        );
        Settings.System.putInt(
                cResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                0
        );
    }

    public void getSystemParams() {
        ContentResolver cResolver = context.getContentResolver();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Saves the user's values only once until they are restored, guarded by ParamsSet, so
        // saver values are never saved as the originals. If any getInt throws, nothing is saved
        // and ParamsSet stays false, so the next call retries.
        if(sharedPreferences.getBoolean("ParamsSet", false) == false) {
            try
            {
                int curBrightnessValue;
                int curScreenTimeout;
                int curAutoRotate;

                // getInt without a default throws when the setting is absent, which ends up in the
                // empty catch below.
                curBrightnessValue = Settings.System
                        .getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);

                curScreenTimeout = Settings.System
                        .getInt(cResolver, Settings.System.SCREEN_OFF_TIMEOUT);

                curAutoRotate = Settings.System
                        .getInt(cResolver, Settings.System.ACCELEROMETER_ROTATION);

                // The flag and the three values share one editor and one apply, so they are stored
                // together.
                editor.putBoolean("ParamsSet", true);
                editor.putInt("SCREEN_BRIGHTNESS", curBrightnessValue);
                editor.putInt("SCREEN_OFF_TIMEOUT", curScreenTimeout);
                editor.putInt("ACCELEROMETER_ROTATION", curAutoRotate);

                editor.apply();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Neither takes a copy nor checks permission, so the caller handles both.
     */
    public void enableBatterySaver() {
        setScreenBrightness();

    }

    public void disableBatterySaver() {
        // Restores only when a snapshot exists, then drops it, so the next visit saves the user's
        // values anew. The defaults (100, 30000 ms, rotate on) apply only to a missing key. An
        // exception skips the remaining writes.
        if(sharedPreferences.getBoolean("ParamsSet", false) == true)
        {
            try
            {
                int curBrightnessValue;
                int curScreenTimeout;
                int curAutoRotate;

                curBrightnessValue = sharedPreferences.getInt("SCREEN_BRIGHTNESS", 100);
                curScreenTimeout  = sharedPreferences.getInt("SCREEN_OFF_TIMEOUT", 30000);
                curAutoRotate = sharedPreferences.getInt("ACCELEROMETER_ROTATION", 1);

                ContentResolver cResolver = context.getContentResolver();

                Settings.System.putInt(
                        cResolver,
                        Settings.System.SCREEN_BRIGHTNESS,
                        curBrightnessValue
                );
                Settings.System.putInt(
                        cResolver,
                        Settings.System.SCREEN_OFF_TIMEOUT,
                        curScreenTimeout
                );
                Settings.System.putInt(
                        cResolver,
                        Settings.System.ACCELEROMETER_ROTATION,
                        curAutoRotate
                );
                // The flag is cleared only after all three writes succeed, so a failed write keeps
                // the copy for another restore attempt.
                sharedPreferences.edit().putBoolean("ParamsSet", false).apply();
            }
            catch (Exception e)
            {
            }
        }

    }

    /**
     * On API 23 and later, write access is a special app setting, so Settings.System.canWrite
     * decides; below that, the manifest permission check decides.
     */
    public boolean checkPermissions() {
        boolean permissionsGranted = false;
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(activity)) {
                permissionsGranted = true;
            }
        }
        else {
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_SETTINGS)
                    == PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = true;
            }
        }

        return permissionsGranted;
    }

    /**
     * Returns at once. The answer arrives later, under request code 101, through the activity's
     * result or permission callbacks, so checkPermissions must be called again afterwards.
     */
    public void getPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
          showIntentSettings();
        }
        else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_SETTINGS}, 101);
        }

    }

    private void showIntentSettings() {

        //Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

// Add the buttons
        AlertDialog ad = builder.setTitle(context.getString(R.string.permissions_title))
                .setMessage(context.getString(R.string.permissions_text))
                .setPositiveButton(context.getString(R.string.permissions_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens this app's own entry through a package: URI; if no activity
                        // handles that, the catch opens the generic write-settings screen instead.
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(intent, 101);
                        } catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            activity.startActivityForResult(intent, 101);
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.permissions_no), null)
                .setIcon(R.drawable.attention)
                .create();

        // Colors are set in the show listener because the dialog's buttons are only available once
        // it is shown.
        ad.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorBackGround));
                ad.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorBackGround));
            }
        });

        ad.show();
    }



}
