/*
 * Entry screen for the battery saver, with enable, disable and back buttons and a banner ad. On
 * create it copies the current settings through getSystemParams, so a later enable can be undone.
 * Enable and disable change settings only when write permission is already granted. Either way,
 * they open BatterySaverSplash with the chosen mode in the enable extra and close this screen.
 */
package com.galronor.phonebooster.BatterySaver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galronor.phonebooster.MyAdWorker;
import com.galronor.phonebooster.R;

public class BatterySaverE extends AppCompatActivity {

    BatterySaver bs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_saver_e);

        bs = new BatterySaver(this, this.getWindow(), this);
        // Runs on every open; the ParamsSet guard keeps an earlier copy rather than overwriting it
        // with saver values.
        bs.getSystemParams();

        findViewById(R.id.battery_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatterySaverE.this.finish();
            }
        });

        findViewById(R.id.battery_enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No permission is requested here: without it, the splash and done screens still
                // run, but the settings stay as they were.
                if(bs.checkPermissions()) {
                    bs.enableBatterySaver();
                }

                Intent i = new Intent(BatterySaverE.this, BatterySaverSplash.class);
                i.putExtra("enable", true);
                startActivity(i);
                BatterySaverE.this.finish();
            }
        });

        findViewById(R.id.battery_disable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bs.checkPermissions()) {
                    bs.disableBatterySaver();
                }
                Intent i = new Intent(BatterySaverE.this, BatterySaverSplash.class);
                i.putExtra("enable", false);
                startActivity(i);
                BatterySaverE.this.finish();
            }
        });

        MyAdWorker.loadBannerIntoContainer(findViewById(R.id.battery_adcontainer), getString(R.string.admob_banner_id), this);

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
