/*
 * On each broadcast it receives, shows a toast if GlobalVar.runnedAppManager is true. Otherwise it
 * posts a custom-layout notification filled with the fixed removal strings, and a tap on it opens
 * the splash activity.
 */
package com.galronor.phonebooster.Receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galronor.phonebooster.GlobalVar;
import com.galronor.phonebooster.R;
import com.galronor.phonebooster.StartSplash;

import java.util.Random;

public class PackageRemoveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The result depends on the value held in this shared static field at the moment the
        // broadcast arrives.
        if (GlobalVar.runnedAppManager == true) {
            Toast.makeText(context, context.getString(R.string.toast_text_1), Toast.LENGTH_LONG).show();
        } else {

            RemoteViews notView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
            notView.setImageViewResource(R.id.image, R.drawable.logo_foreground_white);
            notView.setTextViewText(R.id.title, context.getString(R.string.push_removal_title));
            notView.setTextViewText(R.id.text, context.getString(R.string.push_removal_text));
            notView.setTextViewText(R.id.button_text, context.getString(R.string.push_removal_button));

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            Intent notificationIntent = new Intent(context, StartSplash.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Random random = new Random();
            // A random id from 0 to 9998 serves as both the notification id and the request code.
            // Successive notifications therefore usually get separate slots and tap targets
            // instead of replacing each other. Two draws of the same number still collide.
            int id = random.nextInt(9999);

            PendingIntent contentIntent = PendingIntent.getActivity(context, id,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_round);
            Bitmap pictureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.push_image);

            // This uses the same channel id, layout and icon as NotificationReceiver, so both
            // kinds of notification share one channel and one look.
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
    }
}
