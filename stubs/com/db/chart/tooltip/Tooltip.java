// Stand-in for com.db.chart.tooltip.Tooltip of WilliamChart 2.x: a view inflated from a layout,
// placed by the chart next to an entry's area, showing the entry's value in its value view.
package com.db.chart.tooltip;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class Tooltip extends RelativeLayout {

    public enum Alignment {
        BOTTOM_TOP, TOP_BOTTOM, TOP_TOP, CENTER, BOTTOM_BOTTOM, LEFT_LEFT, RIGHT_LEFT, RIGHT_RIGHT, LEFT_RIGHT
    }

    private final TextView valueView;
    private Alignment verticalAlignment = Alignment.CENTER;
    private int width;
    private int height;
    private int marginLeft, marginTop, marginRight, marginBottom;
    private ObjectAnimator enterAnimator;
    private ObjectAnimator exitAnimator;
    private DecimalFormat valueFormat = new DecimalFormat();
    private int left;
    private int top;

    public Tooltip(Context context, int layoutId, int valueId) {
        super(context);
        View layout = LayoutInflater.from(context).inflate(layoutId, this, false);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        valueView = findViewById(valueId);
    }

    public void setVerticalAlignment(Alignment alignment) {
        verticalAlignment = alignment;
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    public ObjectAnimator setEnterAnimation(PropertyValuesHolder... values) {
        enterAnimator = ObjectAnimator.ofPropertyValuesHolder(this, values);
        return enterAnimator;
    }

    public ObjectAnimator setExitAnimation(PropertyValuesHolder... values) {
        exitAnimator = ObjectAnimator.ofPropertyValuesHolder(this, values);
        return exitAnimator;
    }

    public void setValueFormat(DecimalFormat format) {
        valueFormat = format;
    }

    /**
     * Places the tooltip horizontally centred on the entry's area and vertically as the alignment
     * says (e.g. BOTTOM_TOP: the tooltip's bottom on the area's top), and writes the value.
     */
    public void prepare(Rect rect, float value) {
        int w = width > 0 ? width : rect.width();
        int h = height > 0 ? height : rect.height();
        // Always centred horizontally, as this stub has no horizontal alignment; WilliamChart's
        // Tooltip also places the tooltip by setHorizontalAlignment, e.g. LEFT_LEFT or
        // RIGHT_RIGHT.
        left = rect.centerX() - w / 2 + marginLeft - marginRight;
        switch (verticalAlignment) {
            case BOTTOM_TOP:
                top = rect.top - h - marginBottom;
                break;
            case TOP_BOTTOM:
                top = rect.bottom + marginTop;
                break;
            case TOP_TOP:
                top = rect.top + marginTop;
                break;
            case BOTTOM_BOTTOM:
                top = rect.bottom - h - marginBottom;
                break;
            default:
                top = rect.centerY() - h / 2 + marginTop - marginBottom;
        }
        if (valueView != null) valueView.setText(valueFormat.format(value));
        setLayoutParams(new LayoutParams(w, h));
    }

    /**
     * Keeps the tooltip inside the given bounds.
     */
    public void correctPosition(int minLeft, int minTop, int maxRight, int maxBottom) {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        left = Math.max(minLeft, Math.min(left, maxRight - lp.width));
        top = Math.max(minTop, Math.min(top, maxBottom - lp.height));
    }

    public LayoutParams positionedParams() {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        if (lp == null) lp = new LayoutParams(width, height);
        lp.leftMargin = left;
        lp.topMargin = top;
        return lp;
    }

    public void animateEnter() {
        if (enterAnimator != null) enterAnimator.start();
    }

    public boolean hasExitAnimation() {
        return exitAnimator != null;
    }

    public ObjectAnimator getExitAnimator() {
        return exitAnimator;
    }
}
