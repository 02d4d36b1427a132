/*
 * Shows a full-screen countdown before a run starts and, when it ends, tells the rest of the app
 * to begin. The countdown starts 800 ms after creation unless the user has already left. Tapping
 * the number, pressing back or reaching the end of the countdown all go through exitActivity,
 * which sends the start broadcast and closes the screen. The plus icon restarts the countdown with
 * extra time added. A stored setting of 0 for the countdown flag skips the countdown and starts at
 * once.
 */
package com.milenor.runmaster.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.helper.CountDownAnimation;

import java.util.Objects;

public class CountdownActivity extends AppCompatActivity implements CountDownAnimation.CountDownListener {
    public static final String TAG = CountdownActivity.class.getSimpleName();

    private Context context;
    private App mApp;


    /**
     * Seconds added each time the plus icon is tapped, and the starting count.
     */
    private final int TIME = 10;
    /**
     * Set by exitActivity so the delayed start does nothing once the screen is leaving.
     */
    private boolean isfinishing;
    private AppCompatTextView tv_countdown;
    private AppCompatImageView iv_countdownplus;

    private CountDownAnimation countDownAnimation;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;

        mApp = App.getInstance();
        // The stored value defaults to 1, so the countdown is shown unless the flag was saved as
        // 0.
        if (mApp.getdbdata()
                .getDBValue(mApp.get_FLAG_APP_COUNTDOWN(), 1) == 0) {
            exitActivity();
        }
        this.setContentView(R.layout.activity_countdown);
        final ActionBar actionBar = this.getSupportActionBar();
        Objects.requireNonNull(actionBar).hide();

        tv_countdown = findViewById(R.id.tv_countdown);
        iv_countdownplus = findViewById(R.id.iv_countdownplus);

        tv_countdown.setText(String.valueOf(TIME));
        iv_countdownplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                cancelCountDownAnimation();
                // The old animation is cancelled and a new one is built from its current count, so
                // a tap at 4 restarts it from 4 + 10 + 1 = 15.
                initCountDownAnimation(countDownAnimation.getCurrentCount() + TIME + 1);
                startCountDownAnimation();
            }
        });
        tv_countdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                exitActivity();
            }
        });

        initCountDownAnimation(TIME);

        /* To Delay */
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isfinishing) {
                    startCountDownAnimation();
                }
            }
        }, 800);
    }

    /**
     * Every way out of this screen ends here, so the run always gets its start broadcast before
     * the activity finishes.
     */
    private void exitActivity() {
        isfinishing = true;
        Log.d(TAG, "ReceiverLocationService .startaftercountdown: start");

        final Intent i_mode = new Intent(mApp.get_BROADCAST_FROM_ACTIVITY());
        // The extra's key is the package name with ".startaftercountdown" appended, and its value
        // is "start".
        i_mode.putExtra(mApp.get_PACKAGE_NAME() + ".startaftercountdown", "start");
        context.sendBroadcast(i_mode);

        cancelCountDownAnimation();
        finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    private void cancelCountDownAnimation() {
        if (countDownAnimation != null) {
            countDownAnimation.cancel();
        }
    }

    private void initCountDownAnimation(final int count) {

        // Replaces any earlier instance, and registering this activity as the listener sends the
        // end of the countdown to onCountDownEnd.
        countDownAnimation = null;
        countDownAnimation = new CountDownAnimation(tv_countdown, count, context);
        countDownAnimation.setCountDownListener(this);

    }

    private void startCountDownAnimation() {
        // Shrinks each number from full size to half size around its centre.
        final ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.5f, 1, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        countDownAnimation.setAnimation(scaleAnimation);
        countDownAnimation.start();
    }


    @Override
    public void onCountDownEnd(final CountDownAnimation animation) {

        exitActivity();

    }


    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitActivity();
            return true;
        }


        // Any key other than back is reported as not handled.
        return false;

    }


}
