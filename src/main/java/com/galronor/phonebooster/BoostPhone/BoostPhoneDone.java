/*
 * Completion screen of the boost flow: plays the done_syn APNG once, and on the done button or
 * back shows an interstitial through MyAdWorker if one is ready, else closes.
 */
package com.galronor.phonebooster.BoostPhone;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.loader.ResourceStreamLoader;
import com.galronor.phonebooster.MyAdCallback;
import com.galronor.phonebooster.MyAdWorker;
import com.galronor.phonebooster.R;

public class BoostPhoneDone extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_phone_done);

        ImageView imageView = findViewById(R.id.boost_done_image);
        ResourceStreamLoader resourceStreamLoader = new ResourceStreamLoader(this, R.raw.done_syn);
        APNGDrawable apngDrawable = new APNGDrawable(resourceStreamLoader);
        apngDrawable.setLoopLimit(1);
        imageView.setImageDrawable(apngDrawable);

        // MyAdWorker.callback is a shared static field, so this overwrites whatever callback an
        // earlier screen registered; this one only finishes this screen.
        MyAdWorker.callback = new MyAdCallback() {
            @Override
            public void run() {
                finish();
            }
        };
        MyAdWorker.adScreen = "BoostPhoneDone";

        findViewById(R.id.boost_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no ad ready the screen closes at once; with one ready this handler does not
                // finish, and the callback set above is the code here that can close it.
                if (MyAdWorker.myIsAdReady())
                    MyAdWorker.myShowInter();
                else
                    finish();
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

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
