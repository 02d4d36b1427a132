/*
 * Stand-in for com.jmedeisis:draglinearlayout (DragLinearLayout, not served here), written from
 * this app's callers: a vertical LinearLayout whose children registered with a drag handle can be
 * dragged by that handle; passing a neighbour's middle swaps the two children and reports the swap.
 */
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

public class DragLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private final Map<View, View> handles = new HashMap<>();
    private final int touchSlop;
    private OnViewSwapListener swapListener;
    private ScrollView containerScrollView;
    private boolean dragDisabled;

    private View candidate;
    private View dragged;
    private float downY;
    private float lastY;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setContainerScrollView(ScrollView scrollView) {
        containerScrollView = scrollView;
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        swapListener = listener;
    }

    /** Turns dragging off (true) or on again (false) for every child. */
    public void disableDraggable(boolean disable) {
        dragDisabled = disable;
    }

    public void addDragView(View child, View dragHandle) {
        addView(child);
        setViewDraggable(child, dragHandle);
    }

    public void addDragView(View child, View dragHandle, int index) {
        addView(child, index);
        setViewDraggable(child, dragHandle);
    }

    public void setViewDraggable(View child, View dragHandle) {
        if (child.getParent() != this) {
            throw new IllegalArgumentException("child is not in this layout");
        }
        handles.put(child, dragHandle);
    }

    public void removeDragView(View child) {
        handles.remove(child);
        removeView(child);
    }

    @Override
    public void removeAllViews() {
        handles.clear();
        super.removeAllViews();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                candidate = dragDisabled ? null : findDragChild(event.getX(), event.getY());
                downY = event.getY();
                if (candidate != null && getParent() != null) {
                    // A touch on a handle is a drag, not a scroll of the container.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (candidate != null && dragged == null && Math.abs(event.getY() - downY) > touchSlop) {
                    startDrag(event.getY());
                    return true;
                }
                return dragged != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                candidate = null;
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch: keep the gesture if a handle was hit.
                return candidate != null;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null && candidate != null && Math.abs(event.getY() - downY) > touchSlop) {
                    startDrag(event.getY());
                }
                if (dragged != null) {
                    dragTo(event.getY());
                }
                return dragged != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return dragged != null;
        }
    }

    private View findDragChild(float x, float y) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            View handle = handles.get(child);
            if (handle == null || child.getVisibility() != VISIBLE) {
                continue;
            }
            if (y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            // The handle's bounds in this layout's coordinates.
            rect.set(0, 0, handle.getWidth(), handle.getHeight());
            View v = handle;
            while (v != this && v != null) {
                rect.offset(v.getLeft(), v.getTop());
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            if (rect.contains((int) x, (int) y)) {
                return child;
            }
        }
        return null;
    }

    private void startDrag(float y) {
        dragged = candidate;
        // The row follows the finger from where it went down, slop included.
        lastY = downY;
        dragged.setTranslationZ(8 * getResources().getDisplayMetrics().density);
    }

    private void dragTo(float y) {
        float dy = y - lastY;
        lastY = y;
        dragged.setTranslationY(dragged.getTranslationY() + dy);
        float middle = dragged.getTop() + dragged.getTranslationY() + dragged.getHeight() / 2f;
        int index = indexOfChild(dragged);
        if (index + 1 < getChildCount()) {
            View below = getChildAt(index + 1);
            if (middle > below.getTop() + below.getHeight() / 2f) {
                swap(index, index + 1, below, -below.getHeight());
                return;
            }
        }
        if (index > 0) {
            View above = getChildAt(index - 1);
            if (middle < above.getTop() + above.getHeight() / 2f) {
                swap(index, index - 1, above, above.getHeight());
            }
        }
        if (containerScrollView != null) {
            // Scrolls the container so the dragged row stays in sight.
            int top = (int) dragged.getTranslationY();
            dragged.requestRectangleOnScreen(new Rect(0, top, dragged.getWidth(), top + dragged.getHeight()), true);
        }
    }

    /** Moves the neighbour to the other side of the dragged child, which keeps its finger offset. */
    private void swap(int draggedIndex, int targetIndex, View neighbour, int translationShift) {
        int draggedTop = dragged.getTop();
        int neighbourTop = neighbour.getTop();
        removeViewInLayout(neighbour);
        addViewInLayout(neighbour, draggedIndex, neighbour.getLayoutParams(), true);
        // Place both at their new slots at once, so a further move compares against them.
        int shift = neighbour.getHeight();
        if (targetIndex > draggedIndex) {
            neighbour.offsetTopAndBottom(draggedTop - neighbourTop);
            dragged.offsetTopAndBottom(shift);
        } else {
            neighbour.offsetTopAndBottom(draggedTop + dragged.getHeight() - shift - neighbourTop);
            dragged.offsetTopAndBottom(-shift);
        }
        dragged.setTranslationY(dragged.getTranslationY() + translationShift);
        requestLayout();
        if (swapListener != null) {
            swapListener.onSwap(dragged, draggedIndex, neighbour, targetIndex);
        }
    }

    private void endDrag() {
        if (dragged != null) {
            dragged.setTranslationY(0);
            dragged.setTranslationZ(0);
        }
        if (candidate != null || dragged != null) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        dragged = null;
        candidate = null;
    }
}
