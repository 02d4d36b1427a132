package com.milenor.runmaster.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * The CoordinatorLayout of the workout screens (HistoryActivity, SaveWorkoutActivity). It never
 * intercepts touches, so its behaviours (dragging the AppBarLayout with the header map) do not
 * take gestures away from the map, the pagers and the scroll view inside it; the header size
 * changes only through ResizeAnimation.
 */
public class NonTouchableCoordinatorLayout extends CoordinatorLayout {

    public NonTouchableCoordinatorLayout(Context context) {
        super(context);
    }

    public NonTouchableCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonTouchableCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
