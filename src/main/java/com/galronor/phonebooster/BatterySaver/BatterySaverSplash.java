/*
 * Plays a short text sequence before the done screen. One of two four-line string lists, chosen by
 * the enable extra, is shown line by line, each line fading in and out over a second. The two
 * listeners drive the loop: the end of a fade-in calls startFadeOut, and the end of a fade-out
 * calls startFadeIn, with idNow as the shared position. After the last line fades in, the screen
 * opens BatterySaverDone with the same enable value and finishes. It also starts loading the
 * interstitial.
 */
package com.galronor.phonebooster.BatterySaver;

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

public class BatterySaverSplash extends AppCompatActivity {

    Animation fadeIn;
    Animation fadeOut;

    TextView text;

    String[] textToShowEnable;
    String[] textToShowDisable;

    String[] textToShow;

    /**
     * Index of the line on screen; only startFadeOut advances it.
     */
    int idNow = 0;

    boolean enable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_saver_splash);

        MyAdWorker.myLoadInter();

        text = findViewById(R.id.battery_splash_text);

        textToShowEnable = new String[]{getString(R.string.battery_splash_enable_1),
                getString(R.string.battery_splash_enable_2),
                getString(R.string.battery_splash_enable_3),
                getString(R.string.battery_splash_enable_4)};

        textToShowDisable = new String[]{getString(R.string.battery_splash_disable_1),
                getString(R.string.battery_splash_disable_2),
                getString(R.string.battery_splash_disable_3),
                getString(R.string.battery_splash_disable_4)};


        // A missing extra counts as enabling.
        enable = getIntent().getBooleanExtra("enable", true);

        if(enable) {
            textToShow = textToShowEnable;
        }
        else {
            textToShow = textToShowDisable;
        }

        ImageView logo = findViewById(R.id.battery_splash_animation);

        ResourceStreamLoader loader = new ResourceStreamLoader(this, R.raw.battery);
        APNGDrawable apngDrawable = new APNGDrawable(loader);

        logo.setImageDrawable(apngDrawable);


        // load the animation
        fadeIn = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in);

        fadeOut = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);

        fadeIn.setDuration(1000);
        fadeOut.setDuration(1);
        text.startAnimation(fadeOut);
        fadeOut.setDuration(1000);

        // set animation listener
        fadeIn.setAnimationListener(fadeInListener);
        fadeOut.setAnimationListener(fadeOutListener);

        startFadeIn();

    }

    /**
     * Shows textToShow[idNow]. The index is always in range here, because startFadeOut leaves the
     * screen before idNow passes the last index.
     */
    public void startFadeIn() {
        text.setText(textToShow[idNow]);
        text.startAnimation(fadeIn);

    }

    /**
     * With four lines, successive fade-outs take idNow to 1, 2 and 3. On reaching 4, which is
     * greater than length - 1 = 3, it opens the done screen instead, so the last line never fades
     * out.
     */
    public void startFadeOut() {
        idNow++;

        if(idNow > textToShow.length - 1) {

            Intent i = new Intent(BatterySaverSplash.this, BatterySaverDone.class);
            // Passes the mode on so the done screen picks its message.
            i.putExtra("enable", enable);
            startActivity(i);
            BatterySaverSplash.this.finish();
        }
        else {
            text.startAnimation(fadeOut);
        }
    }

    Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
            // start fadeOut when fadeIn ends (continue)
            startFadeOut();
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            // start fadeIn when fadeOut ends (repeat)
            startFadeIn();
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

}
