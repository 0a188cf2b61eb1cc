package com.galronor.phonebooster;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galronor.phonebooster.BatterySaver.BatterySaver;
import com.galronor.phonebooster.BatterySaver.BatterySaverE;
import com.galronor.phonebooster.BoostPhone.BoostPhone;

/**
 * Says why an access is needed and sends the user to grant it: usage access for the "boost"
 * action, writing system settings for "saver". Once it is granted the screen opens the feature
 * and closes.
 */
public class AskPermissions extends AppCompatActivity {
    String action;
    Utils utils;
    BatterySaver bs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_permissions);
        action = getIntent().getStringExtra("action");
        utils = new Utils(this);
        bs = new BatterySaver(this, getWindow(), this);

        ((TextView) findViewById(R.id.ask_text)).setText("saver".equals(action)
                ? R.string.ask_saver_text : R.string.ask_boost_text);
        findViewById(R.id.ask_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("saver".equals(action))
                    bs.getPermissions();
                else
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the system's settings screen: go on once the access is there.
        if ("saver".equals(action)) {
            if (bs.checkPermissions()) {
                startActivity(new Intent(this, BatterySaverE.class));
                finish();
            }
        } else if (!utils.needPermissionForBlocking(getApplicationContext())) {
            startActivity(new Intent(this, BoostPhone.class));
            finish();
        }
    }
}
