/*
 * Shows a centered toast built from a custom layout, and drops any further request until a delay
 * matching the toast's duration has passed.
 */
package com.milenor.runmaster.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.milenor.runmaster.R;

public class ToastHelper {

    private final Context context;
    private boolean active;

    public ToastHelper(Context context) {
        this.context = context;
    }

    public void showtoast(String text, int duration) {
        // ignore new toasts while one is still showing
        if (this.active) {
            return;
        }
        this.active = true;
        // Matches the system toast lengths: LENGTH_SHORT waits 2000 ms and any other value, such
        // as LENGTH_LONG, waits 3500 ms.
        int durationmili = duration == Toast.LENGTH_SHORT ? 2000 : 3500;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toast_layout = inflater.inflate(R.layout.layout_custom_toast, null);
        AppCompatTextView toast_text = toast_layout.findViewById(R.id.text);
        toast_text.setText(text);
        Toast toast = new Toast(this.context);
        toast.setView(toast_layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.show();
        // The flag is cleared on the main looper, whichever thread called; toasts requested before
        // then are dropped, not queued.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                active = false;
            }
        }, durationmili);
    }
}
