/*
 * Stand-in for SimonVT's android-numberpicker (net.simonvt:android-numberpicker, not served here),
 * a backport of the platform NumberPicker of Android 4.2. On the API levels this app runs on the
 * platform picker is the same widget, so the stand-in is that picker under the library's name.
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
