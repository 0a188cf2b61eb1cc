/*
 * Plays the rocket APNG while cycling four message strings with alternating fade-in and fade-out,
 * then opens BoostPhoneDone and finishes. Each animation's end listener starts the other, and
 * startFadeOut advances idNow, so the order is fade in message 0, fade out, fade in message 1, and
 * so on, with no fade-out after the last one. ScanMemory.boostPhone and saveLastTimeBoosting are
 * called once in onCreate, and the switch to the done screen waits only on the animations.
 */
package com.galronor.phonebooster.BoostPhone;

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
import com.galronor.phonebooster.ScanMemory;

public class BoostPhoneSplash extends AppCompatActivity {

    Animation fadeIn;
    Animation fadeOut;
    TextView text;
    /**
     * Index of the message on screen; only startFadeOut raises it, and that method leaves before
     * startFadeIn could index past the end.
     */
    int idNow = 0;
    String[] textToShow;
    ScanMemory sc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_phone_splash);

        // The interstitial is requested here, about seven seconds (four 1000 ms fade-ins and three
        // 1000 ms fade-outs) before BoostPhoneDone checks myIsAdReady.
        MyAdWorker.myLoadInter();

        text = findViewById(R.id.boost_splash_text);
        textToShow = new String[]{getString(R.string.boost_splash_1), getString(R.string.boost_splash_2), getString(R.string.boost_splash_3), getString(R.string.boost_splash_4)};

        ImageView imageView = findViewById(R.id.boost_splash_animation);
        ResourceStreamLoader resourceStreamLoader = new ResourceStreamLoader(this, R.raw.rocket);
        APNGDrawable apngDrawable = new APNGDrawable(resourceStreamLoader);
        imageView.setImageDrawable(apngDrawable);

        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        fadeIn.setDuration(1000);
        fadeOut.setDuration(1);
        text.startAnimation(fadeOut);
        // fadeOut is reused for every message, so its 1000 ms cycle duration is set after the
        // one-off start above.
        fadeOut.setDuration(1000);

        fadeIn.setAnimationListener(fadeInListener);
        fadeOut.setAnimationListener(fadeOutListener);

        startFadeIn();

        sc = new ScanMemory(this);
        sc.boostPhone();
        sc.saveLastTimeBoosting();
    }

    Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            startFadeOut();
        }
    };

    Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            startFadeIn();
        }
    };

    public void startFadeIn() {
        text.setText(textToShow[idNow]);
        text.startAnimation(fadeIn);
    }

    public void startFadeOut() {
        idNow++;
        // With four messages, idNow reaches 4 when the fourth fade-in ends; 4 > 3 opens the done
        // screen instead of fading out.
        if (idNow > textToShow.length - 1) {
            Intent boostDone = new Intent(this, BoostPhoneDone.class);
            startActivity(boostDone);
            finish();
        } else {
            text.startAnimation(fadeOut);
        }
    }


}
