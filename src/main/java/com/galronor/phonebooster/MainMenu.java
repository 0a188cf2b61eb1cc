/*
 * Builds the main dashboard: on creation it reads RAM, internal storage and battery figures
 * through one Utils instance, shows each as an arc gauge with a text label, then wires four
 * buttons to the boost, clean, battery saver and app manager screens. Buttons that need
 * permissions check them first, then either open the feature or go to AskPermissions with an
 * "action" extra. The clean button instead requests storage access with code 123, and the result
 * handler then opens the clean splash. Ads go through the static MyAdWorker, whose interstitial
 * must already exist when onCreate runs. A notification builder that fills a custom layout from
 * randomly picked string resources is also kept here.
 */
package com.galronor.phonebooster;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.galronor.phonebooster.BatterySaver.BatterySaver;
import com.galronor.phonebooster.BatterySaver.BatterySaverE;
import com.galronor.phonebooster.BoostPhone.BoostPhone;
import com.galronor.phonebooster.CleanDevice.CleanDataSplash;
import com.galronor.phonebooster.CleanDevice.ClearData;

import java.util.Random;

public class MainMenu extends AppCompatActivity {
    FrameLayout adContainerView;
    /**
     * Reused for each menu button in turn while wiring listeners, so after onCreate it refers to
     * the fourth button.
     */
    View myButton;
    ArcProgress arcProgressMemory;
    ArcProgress arcProgressStorage;
    ArcProgress arcProgressTemp;
    TextView memText;
    TextView storageText;
    TextView tempText;
    Utils utils;
    ClearData cd;
    BatterySaver bs;
    /**
     * Request code for the next push notification; sendPushTest post-increments it, so
     * notifications get 123, 124 and so on, each with its own id and PendingIntent.
     */
    int codes = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Create activity
        setContentView(R.layout.activity_main_menu);
        // All utils
        utils = new Utils(this);

        /*
         * -----------------------
         *       RAM PROGRESS
         * -----------------------
         */
        // Init arc progress
        arcProgressMemory = findViewById(R.id.main_menu_arc_memory);
        memText = findViewById(R.id.main_menu_text_memory);
        // Read RAM info
        utils.getRamInfo();
        // Set menu progress
        float mem = utils.totalMem /(1024f*1024f*1024f) - utils.availMem/(1024f*1024f*1024f);
        float memTotal = utils.totalMem /(1024f*1024f*1024f);
        int memPerc = (int) (mem * 100 / memTotal);
        arcProgressMemory.setProgress(memPerc);
        // The "\\" in the Java literal prints one backslash, so the label reads like
        // 3.00GB\4.00GB.
        memText.setText(String.format("%.2fGB\\%.2fGB", mem, memTotal));

        /*
         * -----------------------
         *      STORAGE PROG
         * -----------------------
         */
        // Init storage View
        storageText = findViewById(R.id.main_menu_text_storage);
        arcProgressStorage = findViewById(R.id.main_menu_arc_storage);
        utils.internalStorageInfo(); // We need to count internal storage
        // Capacity is a whole number of GB, which is why the label below prints it with %d.
        int capacity = utils.getCapacity();
        // The long literal keeps capacity times 1024³ from overflowing int: 64 GB is
        // 68,719,476,736 bytes, far above Integer.MAX_VALUE; with 16 GB free this gives 48.0 used.
        float usedStorage = (capacity*(1024*1024*1024L) - utils.internalMemAvail)/(1024f*1024f*1024f);
        Log.wtf("usedStorage", "usedStorage is " + usedStorage);
        // Percent used, truncated toward zero: 48 of 64 gives 75.
        int percentS = (int) (usedStorage*100/capacity);
        arcProgressStorage.setProgress(percentS);
        storageText.setText(String.format("%.1fGB\\%dGB", usedStorage, capacity));

        arcProgressTemp = findViewById(R.id.main_menu_arc_temp);
        tempText = findViewById(R.id.main_menu_text_temp);
        utils.getBatteryLevel(this);
        // The gauge and text named for temperature show the battery level set by the previous
        // call; below 20 reads LOW, so 19 is LOW and 20 is GOOD.
        arcProgressTemp.setProgress((int) utils.batteryLevel);
        if ((int)utils.batteryLevel < 20) tempText.setText("LOW");
        else tempText.setText("GOOD");

        cd = new ClearData(this);
        // Both helpers are built once here so the click handlers below reuse them; bs supplies the
        // permission check for the saver button.
        bs = new BatterySaver(this, getWindow(), this);

        myButton = findViewById(R.id.main_menu_button_one);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsForBoost();
            }
        });
        myButton = findViewById(R.id.main_menu_button_two);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs both read and write storage grants; without them it asks the system, and
                // onRequestPermissionsResult opens the splash afterwards.
                if(checkPermissionForReadExtertalStorage()) {
                    Log.wtf("clickb2", "Go To clean Splash");
                    Intent more = new Intent(MainMenu.this, CleanDataSplash.class);
                    startActivity(more);
                }
                else {
                    // Any exception from the request is dropped here after the request method has
                    // printed it, leaving the user on this screen.
                    try {
                        requestPermissionForReadExtertalStorage();
                    } catch(Exception e) {}
                }
            }
        });
        myButton = findViewById(R.id.main_menu_button_three);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the saver permissions are missing, AskPermissions is opened with action
                // "saver" instead of the saver screen.
                if (bs.checkPermissions()) {
                    Intent i = new Intent(MainMenu.this, BatterySaverE.class);
                    startActivity(i);
                }else {
                    Intent i = new Intent(MainMenu.this, AskPermissions.class);
                    i.putExtra("action", "saver");
                    startActivity(i);
                }
            }
        });
        myButton = findViewById(R.id.main_menu_button_four);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainMenu.this, AppManager.class);
                startActivity(i);
            }
        });

        // Requests an interstitial only if none is loaded or loading; uses the shared
        // interstitial, so MyAdWorker.startWorker must have run before.
        MyAdWorker.myLoadInter();
        // This activity is passed as the Context because the banner width is computed from its
        // window.
        MyAdWorker.loadBannerIntoContainer(findViewById(R.id.main_menu_adcontainer), getString(R.string.admob_banner_id), this);

        // The test button shows the interstitial only while the app is at least started.
        findViewById(R.id.menu_but_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAdWorker.myShowInter();
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     *  ---------------------------------
     *        PERMISSIONS CHECK BOOST
     *  ---------------------------------
     */

    void checkPermissionsForBoost() {
        if ((utils.needPermissionForBlocking(getApplicationContext()))) { // If our app don't have the permission
            Intent i = new Intent(MainMenu.this, AskPermissions.class);
            i.putExtra("action", "boost");
            startActivity(i);
        } else { // If our app have all permission
            Intent i = new Intent(this, BoostPhone.class);
            startActivity(i);
        }
    }

    /*
     * ---------------------------------
     *    PERMISSIONS FOR ExternalStorage
     * ---------------------------------
     */
    public boolean checkPermissionForReadExtertalStorage() {
        int result = 0;
        // Below API 23 this returns false, so button two always takes the request path there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readResult = checkSelfPermission(READ_EXTERNAL_STORAGE);
            int writeResult = checkSelfPermission(WRITE_EXTERNAL_STORAGE);
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted: 0 + 0 = 0, while -1 + 0 = -1.
            result = readResult + writeResult;
            return result == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public void requestPermissionForReadExtertalStorage() throws Exception {
        try {
            // Code 123 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainMenu.this, new String[]
                    {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, 123);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and rethrown so the caller decides how to handle it.
            throw e;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // Both branches start CleanDataSplash, so the clean screen opens whether or not
                // access was granted; only grantResults[0], the read permission, is inspected.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startActivity(new Intent(MainMenu.this, CleanDataSplash.class));
                else {
                    startActivity(new Intent(MainMenu.this, CleanDataSplash.class));
                }
            }
        }
    }

/*
  --------------------------
  Push Generator
  --------------------------
 */


    private void sendPushTest() {
        // The collapsed notification uses a custom layout whose title, text and button views are
        // filled from one matched set of strings.
        RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        collapsedView.setImageViewResource(R.id.image, R.drawable.logo_foreground_white);
        String[] pushText = getPushContent();
        collapsedView.setTextViewText(R.id.title, pushText[0]);
        collapsedView.setTextViewText(R.id.text, pushText[1]);
        collapsedView.setTextViewText(R.id.button_text, pushText[2]);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        Intent notificationIntent = new Intent(this, StartSplash.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Post-increment uses the current value, so distinct codes keep FLAG_UPDATE_CURRENT from
        // overwriting an earlier notification's PendingIntent.
        int requestCode = codes++;
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo_round);

        Bitmap pictureBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.push_image);


        // On API 26 and later a channel with id "nicecleaner" has to exist for this notification
        // to be shown.
        Notification notification = new NotificationCompat.Builder(this, "nicecleaner")
                .setContent(collapsedView)
                .setSmallIcon(R.drawable.ic_stat_logo_transparent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();


        // The request code doubles as the notification id, so each call posts a new notification
        // instead of replacing the last.
        notificationManager.notify(requestCode, notification);
    }

    private String[] getPushContent() {
        Random r = new Random();
        // One index from 0 to 4 picks the same position in all three arrays, so title, text and
        // button always match; 2 selects npush_title_3, npush_text_3 and npush_button_3.
        int ran = r.nextInt(5);
        String[] ret = new String[3];
        int[] t = new int[] {R.string.npush_title_1,
                R.string.npush_title_2,
                R.string.npush_title_3,
                R.string.npush_title_4,
                R.string.npush_title_5};
        int[] txt = new int[] {R.string.npush_text_1,
                R.string.npush_text_2,
                R.string.npush_text_3,
                R.string.npush_text_4,
                R.string.npush_text_5};
        int[] but = new int[] {R.string.npush_button_1,
                R.string.npush_button_2,
                R.string.npush_button_3,
                R.string.npush_button_4,
                R.string.npush_button_5};
        ret[0] =  getString(t[ran]);
        ret[1] = getString(txt[ran]);
        ret[2] = getString(but[ran]);
        return ret;
    }

    private String getPushText(Context context) {
        Random r = new Random();
        // nextInt(12) yields 0 to 11, matching the twelve entries below; adding a text means
        // raising this bound too.
        int ran = r.nextInt(12);
        int[] push_texts = new int[] {R.string.push_text_1,
                R.string.push_text_2,
                R.string.push_text_3,
                R.string.push_text_4,
                R.string.push_text_5,
                R.string.push_text_6,
                R.string.push_text_7,
                R.string.push_text_8,
                R.string.push_text_9,
                R.string.push_text_10,
                R.string.push_text_11,
                R.string.push_text_12};
        return context.getString(push_texts[ran]);
    }

}
