/*
 * Interim screen of the clean flow: the clean APNG plays while four messages fade in and out in
 * turn, and once the fourth has faded in the screen opens CleanDeviceDone and finishes. onCreate
 * also runs ClearData's three steps in order on the main thread: delete .apk files from Downloads,
 * then the two cache routines. The screen change is driven only by the animation listeners, not by
 * those steps finishing.
 */
package com.galronor.phonebooster.CleanDevice;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.loader.ResourceStreamLoader;
import com.galronor.phonebooster.MyAdWorker;
import com.galronor.phonebooster.R;

public class CleanDataSplash extends AppCompatActivity {
    Animation fadeIn;
    Animation fadeOut;
    TextView text;
    int idNow = 0;
    String[] textToShow;
    ClearData cd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_data_splash);

        // The interstitial is requested at the start of the roughly seven-second message cycle;
        // CleanDeviceDone later checks it with myIsAdReady.
        MyAdWorker.myLoadInter();

        textToShow = new String[]{getString(R.string.clean_splash_1), getString(R.string.clean_splash_2), getString(R.string.clean_splash_3), getString(R.string.clean_splash_4)};

        text = findViewById(R.id.clean_splash_text);

        ImageView imageView = findViewById(R.id.clean_splash_animation);
        ResourceStreamLoader resourceStreamLoader = new ResourceStreamLoader(this, R.raw.clean);
        APNGDrawable apngDrawable = new APNGDrawable(resourceStreamLoader);
        imageView.setImageDrawable(apngDrawable);

        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        fadeIn.setDuration(1000);
        fadeOut.setDuration(1);
        text.startAnimation(fadeOut);
        fadeOut.setDuration(1000);

        fadeIn.setAnimationListener(fadeInListener);
        fadeOut.setAnimationListener(fadeOutListener);

        startFadeIn();
        // clear trash
        cd = new ClearData(this);
        cd.searchAPKfiles();
        // clearCache acts only on API 23 and below and clearCacheApi26 only on API 26 and up, so
        // at most one of them does work on a device, and on API 24 and 25 neither does.
        cd.clearCache();
        cd.clearCacheApi26();
    }


    Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            startFadeOut();
        }
    };
    Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            startFadeIn();
        }
    };

    public void startFadeIn() {
        // idNow stays in 0..3 here because startFadeOut leaves for the done screen before any
        // fade-in could use index 4.
        text.setText(textToShow[idNow]);
        text.startAnimation(fadeIn);
    }

    public void startFadeOut() {
        idNow++;
        if (idNow > textToShow.length - 1) {
            Intent deviceCleaned = new Intent(this, CleanDeviceDone.class);
            startActivity(deviceCleaned);
            finish();
        } else {
            text.startAnimation(fadeOut);
        }
    }

}
