/*
 * Stand-in for net.simonvt.numberpicker.NumberPicker (the backport of the platform picker; not
 * served here): the platform android.widget.NumberPicker, plus the two fields that callers reach
 * by reflection in the backport. mSelectorWheelPaint's colour and text size are applied to the
 * wheel before each draw; a drawable put into mSelectionDivider replaces the two divider lines.
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

public class NumberPicker extends android.widget.NumberPicker {

    @SuppressWarnings("FieldMayBeFinal")
    private Paint mSelectorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @SuppressWarnings("unused")
    private Drawable mSelectionDivider;
    private int appliedColor;
    private float appliedTextSize;

    public NumberPicker(Context context) {
        super(context);
        init();
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appliedColor = getTextColor();
            appliedTextSize = getTextSize();
            mSelectorWheelPaint.setColor(appliedColor);
            mSelectorWheelPaint.setTextSize(appliedTextSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (mSelectorWheelPaint.getColor() != appliedColor) {
                appliedColor = mSelectorWheelPaint.getColor();
                setTextColor(appliedColor);
            }
            if (mSelectorWheelPaint.getTextSize() != appliedTextSize) {
                appliedTextSize = mSelectorWheelPaint.getTextSize();
                setTextSize(appliedTextSize);
            }
            if (mSelectionDivider != null && getSelectionDividerHeight() != 0) setSelectionDividerHeight(0);
        }
        super.onDraw(canvas);
        if (mSelectionDivider != null) {
            // the platform's default: dividers 48 dp apart around the middle, 2 dp thick
            int distance = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
            int thickness = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
            int top = (getHeight() - distance) / 2;
            mSelectionDivider.setBounds(0, top, getWidth(), top + thickness);
            mSelectionDivider.draw(canvas);
            int bottom = top + distance;
            mSelectionDivider.setBounds(0, bottom - thickness, getWidth(), bottom);
            mSelectionDivider.draw(canvas);
        }
    }
}
