/*
 * Posts a custom-layout notification each time this receiver gets a broadcast, and can schedule
 * such a broadcast for one day later. onReceive takes a randomly picked title, body and button
 * label from getPushContent, puts them into notification_layout, and makes a tap open the splash
 * activity. registerPush sets a single wake-up alarm whose broadcast comes back to this receiver,
 * which then posts the notification.
 */
package com.galronor.phonebooster.Receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galronor.phonebooster.R;
import com.galronor.phonebooster.StartSplash;

import java.util.Random;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String text[] = getPushContent(context);

        // RemoteViews is needed because the system draws the notification body from this layout,
        // not from views owned by this process.
        RemoteViews notView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        notView.setImageViewResource(R.id.image, R.drawable.logo_foreground_white);
        notView.setTextViewText(R.id.title, text[0]);
        notView.setTextViewText(R.id.text, text[1]);
        notView.setTextViewText(R.id.button_text, text[2]);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Intent notificationIntent = new Intent(context, StartSplash.class);
        // With CLEAR_TOP, if the splash activity is already in the task, the activities above it
        // are closed instead of another copy being stacked on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The id is both the notification id and the PendingIntent request code. Broadcasts from
        // registerPush carry no id extra, so they arrive with -1, and each one replaces the
        // notification previously posted under -1.
        int id = intent.getIntExtra("id", -1);

        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code, so
        // notifications that share an id also share one tap target.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_round);
        Bitmap pictureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.push_image);

        String channelId = "nicecleaner";
        Notification notification =
                new NotificationCompat.Builder(context, channelId)
                        .setContent(notView)
                        .setSmallIcon(R.drawable.ic_stat_logo_transparent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build();

        notificationManager.notify(id, notification);
    }

    /**
     * Picks one of twelve push strings. nextInt(12) gives 0 to 11, so key 0 selects push_text_1
     * and key 11 selects push_text_12.
     */
    private String getPushText(Context context) {

        String text = "";

        Random random = new Random();
        int key = random.nextInt(12);
        int textId;

        int textArray[] = new int[]{
                R.string.push_text_1,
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

        textId = textArray[key];

        text = context.getString(textId);

        return text;
    }

    /**
     * One random key from 0 to 4 indexes all three arrays, so the title, body and button always
     * come from the same numbered set. For example, key 2 yields npush_title_3, npush_text_3 and
     * npush_button_3. The arrays must keep equal length and order for this pairing to hold.
     */
    private String[] getPushContent(Context context) {

        String title = "";
        String text = "";
        String button = "";

        String[] textArray = new String[3];

        Random random = new Random();
        int key = random.nextInt(5);

        int titleID;
        int textID;
        int buttonID;

        int titleArray[] = new int[]{
                R.string.npush_title_1,
                R.string.npush_title_2,
                R.string.npush_title_3,
                R.string.npush_title_4,
                R.string.npush_title_5};

        titleID = titleArray[key];

        int textIdArray[] = new int[]{
                R.string.npush_text_1,
                R.string.npush_text_2,
                R.string.npush_text_3,
                R.string.npush_text_4,
                R.string.npush_text_5};

        textID = textIdArray[key];

        int buttonArray[] = new int[]{
                R.string.npush_button_1,
                R.string.npush_button_2,
                R.string.npush_button_3,
                R.string.npush_button_4,
                R.string.npush_button_5};

        buttonID = buttonArray[key];

        title = context.getString(titleID);
        text = context.getString(textID);
        button = context.getString(buttonID);

        textArray[0] = title;
        textArray[1] = text;
        textArray[2] = button;

        return textArray;
    }

    /**
     * Sets one non-repeating RTC_WAKEUP alarm for 86,400,000 ms (24 × 60 × 60 × 1000, one day)
     * from now; it wakes the device and broadcasts to this receiver.
     */
    public void registerPush(Context context) {

        long startTime = System.currentTimeMillis();
        startTime += 24 * 60 * 60 * 1000;
        int notifyID = 301;

        final Intent alarmIntent = new Intent(context, NotificationReceiver.class);
        // The fixed request code 301 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
        // every call, so calling again moves the one pending alarm instead of adding another.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, notifyID,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, broadcast);
    }
}
