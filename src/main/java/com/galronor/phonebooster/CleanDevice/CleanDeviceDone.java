/*
 * Completion screen of the clean flow: plays the done_syn APNG once, sends the done button and
 * back to an interstitial when MyAdWorker has one ready, and counts a megabyte figure up on
 * screen. The figure comes from getRandomCleanedByTime, a random 150 to 250 scaled by how much of
 * an hour has passed since the "lastTimeClean" time in default SharedPreferences, which that call
 * resets to now. A main-thread Handler shows it rising in 100 steps 10 ms apart.
 */
package com.galronor.phonebooster.CleanDevice;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.loader.ResourceStreamLoader;
import com.galronor.phonebooster.MyAdCallback;
import com.galronor.phonebooster.MyAdWorker;
import com.galronor.phonebooster.R;
import com.galronor.phonebooster.Utils;

import java.util.Random;

public class CleanDeviceDone extends AppCompatActivity {

    /**
     * Running total shown on screen; a field because the Runnable below must change it and
     * captured locals have to be final.
     */
    float start = 0.00f;
    Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_device_done);

        ImageView imageView = findViewById(R.id.clean_done_image);
        ResourceStreamLoader resourceStreamLoader = new ResourceStreamLoader(this, R.raw.done_syn);
        APNGDrawable apngDrawable = new APNGDrawable(resourceStreamLoader);
        apngDrawable.setLoopLimit(1);
        imageView.setImageDrawable(apngDrawable);

        // The static MyAdWorker.callback is replaced on each done screen; this one only finishes
        // this activity.
        MyAdWorker.callback = new MyAdCallback() {
            @Override
            public void run() {
                finish();
            }
        };
        MyAdWorker.adScreen = "CleanDeviceDone";

        findViewById(R.id.clean_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyAdWorker.myIsAdReady())
                    MyAdWorker.myShowInter();
                else
                    finish();
            }
        });

        utils = new Utils(this);
        final TextView cleaned = findViewById(R.id.clean_done_mb_cleaned);
        final float mb = getRandomCleanedByTime();
        // For example mb = 120 gives step = 1.2, so the count reaches the total after about 100
        // ticks, roughly one second.
        final float step = mb/100;

        // count the shown amount up to the total in 100 steps
        final Handler handler = new Handler();
        // The no-argument Handler binds to the main thread's looper, so each tick can update the
        // TextView directly.
        handler.post(new Runnable() {
            @Override
            public void run() {
                start += step;
                // Float accumulation can land just above mb on the last step, so the last tick
                // shows the total itself.
                if (start > mb) {
                    // String.format without a Locale uses the device default, so the decimal
                    // separator may be a comma.
                    cleaned.setText(String.format("%.2f MB", mb));
                    return;
                }
                cleaned.setText(String.format("%.2f MB", start));
                handler.postDelayed(this, 10);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (MyAdWorker.myIsAdReady())
            MyAdWorker.myShowInter();
        else
            finish();
    }

    private float getRandomCleaned() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CleanDeviceDone.this);
        long currentTime = System.currentTimeMillis();
        Random rand = new Random();
        Long lastTimeBoosted = sharedPreferences.getLong("lastTimeClean", 0);

        // A missing key reads as 0 and counts as older than an hour; that case stores now and
        // returns 100 to 200, while within the hour it returns 3 to 10 and leaves the stored time
        // unchanged.
        if (lastTimeBoosted < currentTime - AlarmManager.INTERVAL_HOUR) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("lastTimeClean", currentTime);
            editor.apply();
            return rand.nextFloat() * 100 + 100;
        }
        else {
            return rand.nextFloat() * 7 + 3;
        }
    }
    private float getRandomCleanedByTime() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CleanDeviceDone.this);
        long currentTime = System.currentTimeMillis();
        Random rand = new Random();
        // With no stored time the default is exactly one hour ago, so a first clean gets the full
        // factor of 1.
        long lastTimeCleaned = sharedPreferences.getLong("lastTimeClean", currentTime - AlarmManager.INTERVAL_HOUR);
        float x = (rand.nextFloat() * 100) + 150;
        // The new time is saved before scaling, but the gap below uses lastTimeCleaned read above,
        // so it measures from the previous clean.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastTimeClean", currentTime);
        editor.apply();
        // scale by the time since the last clean, capped at one hour
        long time = (currentTime - lastTimeCleaned <= AlarmManager.INTERVAL_HOUR*1 ? currentTime - lastTimeCleaned : AlarmManager.INTERVAL_HOUR*1);
        float y = time/(AlarmManager.INTERVAL_HOUR*1F);
        return x*y;
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
