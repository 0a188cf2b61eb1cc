/*
 * Android broadcast receiver that answers every broadcast it receives by showing a long toast with
 * a fixed message.
 */
package com.galronor.phonebooster.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class BatteryLevelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context,"Broadcast recieved",Toast.LENGTH_LONG).show();
    }
}
