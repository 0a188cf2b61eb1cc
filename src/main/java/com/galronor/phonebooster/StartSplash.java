/*
 * Runs the launch screen: it creates the notification channel, does first-launch setup once,
 * starts the ad worker, and leaves for MainMenu either through an ad callback or after a timeout.
 * On first launch only, it reads the Play install referrer, logs a Firebase Analytics event and
 * sends an install request when a utm_medium click id is present, and schedules five daily
 * repeating alarms. fireInstallDone gates the app-open ad in the polling runnable. It is true at
 * once on later launches; on first launch it becomes true when no click id is found or when the
 * install request returns. Otherwise only the timeout leaves the screen.
 */
package com.galronor.phonebooster;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galronor.phonebooster.Receivers.NotificationReceiver;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StartSplash extends AppCompatActivity {
    /**
     * Stays false if the referrer path ends early (feature unsupported, service unavailable or a
     * RemoteException); then no app-open ad is shown and the poll ends by timeout.
     */
    boolean fireInstallDone = false;

    InstallReferrerClient referrerClient;
    String clickid;

    OkHttpClient client;

    int seconds = 3;
    private FirebaseAnalytics mFirebaseAnalytics;
    Handler h;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_splash);



        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        client = new OkHttpClient();


        createNotificationChannel();
        runOnce();


        Log.wtf("Seconds", "Sec hi 123");

        // Stores the launch time in a static field that other code can read.
        Utils.startTimeSleep = System.currentTimeMillis();

        MyAdWorker.startWorker(this, this);

        // Both callbacks lead to MainMenu, so whichever ad path completes ends the splash.
        MyAdWorker.callback = new MyAdCallback() {
            @Override
            public void run() {
                goToMain();
            }
        };

        MyAdWorker.adScreen = "StartSplash";

        AppOpenManager.fromStartSplash = true;

        AppOpenManager.callback = new MyAdCallback() {
            @Override
            public void run() {
                goToMain();
            }
        };

        h = new Handler();
        // Polls once a second, starting at 3 s. At time t, seconds equals t, so with no ad shown
        // the poll gives up when seconds reaches 11 (about 11 s in). Showing an ad stops
        // reposting, and the ad callback then finishes the screen. Leaving the screen ends the
        // poll.
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.wtf("Seconds", "Sec " + seconds);
                if(MyApplication.appOpenManager.isAdAvailable() && fireInstallDone) {
                    MyApplication.appOpenManager.showAdIfAvailable();
                }
                else if(seconds > 10) {
                    goToMain();
                }
                else {
                    // keep waiting for the ad and the install report
                    seconds++;
                    h.postDelayed(this, 1000);
                }


            }

        }, 3000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null clears every pending runnable and message on h, including the poll.
        h.removeCallbacksAndMessages(null);
    }

    /**
     * The firstTime flag is written right after the referrer connection starts, without waiting
     * for its result, so a referrer that fails is not retried on later launches.
     */
    private void runOnce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("firstTime", false)) {
            getInstallReferrer();
            runPushSchedule();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstTime", true);
            editor.apply();
        }
        else {
            fireInstallDone = true;
        }

    }

    public void runPushSchedule() {

        // Arguments are id, hour, minute and second, giving daily alarms at 10:04:10, 12:08:20,
        // 15:12:30, 18:16:40 and 21:11:10 local time. Each id is both the PendingIntent request
        // code and the id extra, so the ids must stay distinct or the alarms replace one another.
        createPushAtTime(301, 10, 4, 10);
        createPushAtTime(302, 12, 8, 20);
        createPushAtTime(303, 15, 12, 30);
        createPushAtTime(304, 18, 16, 40);
        createPushAtTime(305, 21, 11, 10);

    }

    /**
     * Does nothing without a click id; otherwise it sends the request off the main thread through
     * MyRequest, whose completion sets fireInstallDone.
     */
    private void fireInstall() {

        if(clickid != null) {
            new MyRequest().execute("https://tracker.example/install.php?userid=" + clickid);
        }

    }

    /**
     * A blocking OkHttp call, so it must not run on the main thread; only MyRequest.doInBackground
     * calls it. The try-with-resources block closes the response once its body has been read, and
     * an IOException passes to the caller.
     */
    String getData(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * startConnection returns at once; the result arrives later in onInstallReferrerSetupFinished.
     */
    private void getInstallReferrer() {
            Log.wtf("MYREF", "TRY TO GET REF");
            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Log.wtf("MYREF", "WTF none");
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            Log.wtf("MYREF", "OK");
                            // Connection established
                            ReferrerDetails response = null;
                            try {
                                response = referrerClient.getInstallReferrer();
                                String referrer = response.getInstallReferrer();
                                Log.wtf("MYREF", referrer);
                                // The referrer is a query string, so prefixing a host turns it
                                // into a URI whose getQueryParameter can read the utm_ fields. For
                                // example, utm_source=a&utm_medium=42&utm_campaign=b gives clickid
                                // 42, campid b and pubid a.
                                Uri uri = Uri.parse("http://domain.com/?" + referrer);
                                clickid = uri.getQueryParameter("utm_medium");
                                String campid = uri.getQueryParameter("utm_campaign");
                                String pubid = uri.getQueryParameter("utm_source");

                                if(clickid != null) {

                                    Bundle bundle = new Bundle();
                                    bundle.putString("clickid", clickid);
                                    bundle.putString("campid", campid);
                                    bundle.putString("pubid", pubid);

                                    mFirebaseAnalytics.logEvent("ready_install", bundle);
                                    // The click id also becomes the analytics user id;
                                    // fireInstallDone waits for the install request to finish.
                                    mFirebaseAnalytics.setUserId(clickid);
                                    fireInstall();
                                }
                                else {
                                    fireInstallDone = true;
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }


                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Log.wtf("MYREF", "FEATURE_NOT_SUPPORTED");
                            // API not available on the current Play Store app.
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Log.wtf("MYREF", "SERVICE_UNAVAILABLE");
                            // Connection couldn't be established.
                            break;
                    }
                    // Runs for every response code, including the failures that leave
                    // fireInstallDone false.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });



    }

    /**
     * Sets today's date at the given local time and moves it a day ahead if that moment has
     * passed. For example, at 13:00 the 12:08:20 alarm first fires tomorrow, while the 15:12:30
     * alarm fires today. RTC uses wall-clock time without waking the device. FLAG_UPDATE_CURRENT
     * with the same id reuses the PendingIntent, so scheduling again replaces the alarm rather
     * than adding another.
     */
    private void createPushAtTime(int id, int hour, int min, int sec) {

        Intent intent = new Intent(this, NotificationReceiver.class);
        intent.putExtra("id", id);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        final long currentTimeMillis = System.currentTimeMillis();

        Calendar alarmTime = Calendar.getInstance();
        // Calendar.set leaves the millisecond field at its current value.
        alarmTime.set(alarmTime.get(Calendar.YEAR), alarmTime.get(Calendar.MONTH), alarmTime.get(Calendar.DAY_OF_MONTH), hour, min, sec);
        long timeInMillis = alarmTime.getTimeInMillis();
        long interval = AlarmManager.INTERVAL_DAY;
        if(timeInMillis < currentTimeMillis){
            timeInMillis += interval;
        }
        Log.wtf("time push", "time in millis: " + timeInMillis);
        alarmManager.setRepeating(AlarmManager.RTC, timeInMillis, interval, alarmIntent);

    }

    /**
     * Called by the poll timeout and by both ad callbacks; each call starts MainMenu and finishes
     * this screen.
     */
    public void goToMain() {
        Intent i = new Intent(StartSplash.this, MainMenu.class);
        startActivity(i);
        this.finish();
    }

    /**
     * Runs getData on a background thread; the result is null when the request threw IOException.
     */
    class MyRequest extends AsyncTask<String, Integer, String> {
        @Override
        protected
        String doInBackground(String... params) {
            String response = null;
            try {
                String url = params[0];
                response = getData(url);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.wtf("response", s);

            // Set whether the request succeeded or failed, so a network error does not hold back
            // the app-open ad.
            fireInstallDone = true;

        }




    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Notifications meant for this channel must be posted with the id nicecleaner.
            NotificationChannel channel = new NotificationChannel("nicecleaner", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
