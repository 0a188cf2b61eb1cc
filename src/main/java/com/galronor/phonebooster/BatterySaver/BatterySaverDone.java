/*
 * Shows the result screen after the splash sequence: a success animation that plays once, and text
 * that switches to the disabled message when the intent carries enable=false. It registers a
 * static ad callback that finishes this activity. Leaving through the button or back key shows the
 * interstitial if one is ready, and otherwise finishes directly.
 */
package com.galronor.phonebooster.BatterySaver;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.loader.ResourceStreamLoader;
import com.galronor.phonebooster.MyAdCallback;
import com.galronor.phonebooster.MyAdWorker;
import com.galronor.phonebooster.R;

public class BatterySaverDone extends AppCompatActivity {

    boolean enable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_saver_done);

        // Defaults to true, so a missing extra leaves the text view as the layout sets it.
        enable = getIntent().getBooleanExtra("enable", true);

        TextView done = findViewById(R.id.battery_done_text);

        if(!enable) {
            done.setText(getString(R.string.battery_saver_disabled));
        }

        ImageView logo = findViewById(R.id.battery_done_image);

        ResourceStreamLoader loader = new ResourceStreamLoader(this, R.raw.done_syn);
        APNGDrawable apngDrawable = new APNGDrawable(loader);
        // A loop limit of 1 plays the animation once and then stops.
        apngDrawable.setLoopLimit(1);
        logo.setImageDrawable(apngDrawable);

        // MyAdWorker.callback and adScreen are static, so these replace whatever the previous
        // screen registered, such as the StartSplash callback.
        MyAdWorker.callback = new MyAdCallback() {
            @Override
            public void run() {
                BatterySaverDone.this.finish();
            }
        };

        MyAdWorker.adScreen = "BatterySaverDone";



        findViewById(R.id.battery_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(MyAdWorker.myIsAdReady()) {
                    MyAdWorker.myShowInter();
                }
                else {
                    BatterySaverDone.this.finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, before the ad check below.
        super.onBackPressed();

        if(MyAdWorker.myIsAdReady()) {
            MyAdWorker.myShowInter();
        }
        else {
            finish();
        }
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
