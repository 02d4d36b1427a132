package com.milenor.runmaster.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Counts down in a TextView: start shows the start count at once, then one number lower each
 * second, running the animation on the view with each number. One second after the last number
 * (1) the view is hidden and the listener hears onCountDownEnd. getCurrentCount is the number
 * that will be shown next (so the one on screen is getCurrentCount() + 1 while counting).
 */
public class CountDownAnimation {

    public interface CountDownListener {
        void onCountDownEnd(CountDownAnimation animation);
    }

    private final AppCompatTextView textView;
    private final int startCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Animation animation;
    private CountDownListener listener;
    private int currentCount;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (currentCount > 0) {
                textView.setText(String.valueOf(currentCount));
                if (animation != null) textView.startAnimation(animation);
                currentCount--;
                handler.postDelayed(this, 1000);
            } else {
                textView.setVisibility(View.GONE);
                if (listener != null) listener.onCountDownEnd(CountDownAnimation.this);
            }
        }
    };

    public CountDownAnimation(AppCompatTextView textView, int startCount, Context context) {
        this.textView = textView;
        this.startCount = startCount;
        this.currentCount = startCount;
    }

    public void setCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void start() {
        handler.removeCallbacks(tick);
        currentCount = startCount;
        textView.setVisibility(View.VISIBLE);
        tick.run();
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        textView.clearAnimation();
    }

    public int getCurrentCount() {
        return currentCount;
    }
}
