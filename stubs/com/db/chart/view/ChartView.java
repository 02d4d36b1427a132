// Stand-in for com.db.chart.view.ChartView of WilliamChart 2.x (com.diogobernardino:williamchart,
// not served here): the base of the line and bar charts. It keeps the data sets, maps values to
// the drawing area (axis borders, grid, labels), animates entries in and out, gives each entry's
// area and hosts the tooltips as child views.
package com.db.chart.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.db.chart.animation.Animation;
import com.db.chart.model.ChartSet;
import com.db.chart.renderer.AxisRenderer.LabelPosition;
import com.db.chart.tooltip.Tooltip;
import com.db.chart.util.Tools;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class ChartView extends RelativeLayout {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    final ArrayList<ChartSet> data = new ArrayList<>();
    private Float borderMin, borderMax;
    private float step;
    private int gridRows, gridColumns;
    private Paint gridPaint;
    private LabelPosition xLabels = LabelPosition.OUTSIDE;
    private LabelPosition yLabels = LabelPosition.OUTSIDE;
    private float labelsSpacing = Tools.fromDpToPx(8);
    private int axisColor = Color.BLACK;
    private final Paint labelsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat labelsFormat = new DecimalFormat("#.#");
    private Tooltip tooltip;
    private ValueAnimator animator;
    private Animation animation;
    private float time = 1f;
    private boolean outward;
    private boolean shown;

    /** Drawing area and value range of the last layout pass. */
    protected float left, top, right, bottom, minValue, maxValue;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        labelsPaint.setColor(Color.BLACK);
        labelsPaint.setTextSize(Tools.fromDpToPx(12));
        axisPaint.setStrokeWidth(Tools.fromDpToPx(1));
    }

    public void addData(ChartSet set) {
        data.add(set);
    }

    public ArrayList<ChartSet> getData() {
        return data;
    }

    /** Removes the data, the tooltips, the axis borders and the step; nothing is drawn until show. */
    public void reset() {
        cancelAnimation();
        data.clear();
        removeTooltips();
        borderMin = borderMax = null;
        step = 0;
        shown = false;
        invalidate();
    }

    public ChartView setAxisBorderValues(float minValue, float maxValue) {
        if (minValue >= maxValue)
            throw new IllegalArgumentException("Minimum border value must be greater than maximum values");
        borderMin = minValue;
        borderMax = maxValue;
        return this;
    }

    public ChartView setStep(int step) {
        if (step <= 0) throw new IllegalArgumentException("Step can't be lower or equal to 0");
        this.step = step;
        return this;
    }

    public ChartView setGrid(int rows, int columns, Paint paint) {
        gridRows = rows;
        gridColumns = columns;
        gridPaint = paint;
        return this;
    }

    public ChartView setXLabels(LabelPosition position) {
        xLabels = position;
        return this;
    }

    public ChartView setYLabels(LabelPosition position) {
        yLabels = position;
        return this;
    }

    public ChartView setAxisLabelsSpacing(float spacing) {
        labelsSpacing = spacing;
        return this;
    }

    public ChartView setAxisColor(int color) {
        axisColor = color;
        return this;
    }

    public ChartView setLabelsColor(int color) {
        labelsPaint.setColor(color);
        return this;
    }

    /** A tooltip shown at the entry the user taps. */
    public void setTooltips(Tooltip tip) {
        tooltip = tip;
        setClickable(true);
    }

    public void show(Animation anim) {
        shown = true;
        run(anim, false);
    }

    public void dismiss(Animation anim) {
        run(anim, true);
    }

    /** Areas of the entries of data set index, in entry order, for the current size. */
    public ArrayList<Rect> getEntriesArea(int index) {
        measureArea();
        ArrayList<Rect> areas = new ArrayList<>();
        if (index < data.size()) {
            ChartSet set = data.get(index);
            for (int i = 0; i < set.size(); i++) areas.add(entryArea(i, set.size(), set.getValue(i)));
        }
        return areas;
    }

    public void showTooltip(Tooltip tip, boolean correctPos) {
        if (tip.getParent() != null) ((RelativeLayout) tip.getParent()).removeView(tip);
        if (correctPos) tip.correctPosition(0, 0, getWidth(), getHeight());
        LayoutParams lp = tip.positionedParams();
        // The area coordinates include the padding, which RelativeLayout adds to the margins.
        lp.leftMargin -= getPaddingLeft();
        lp.topMargin -= getPaddingTop();
        addView(tip, lp);
        tip.animateEnter();
    }

    public void dismissAllTooltips() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (!(child instanceof Tooltip)) continue;
            final Tooltip tip = (Tooltip) child;
            if (tip.hasExitAnimation()) {
                tip.getExitAnimator().removeAllListeners();
                tip.getExitAnimator().addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {
                        removeView(tip);
                    }
                });
                tip.getExitAnimator().start();
            } else {
                removeView(tip);
            }
        }
    }

    private void removeTooltips() {
        for (int i = getChildCount() - 1; i >= 0; i--)
            if (getChildAt(i) instanceof Tooltip) removeViewAt(i);
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    private void run(final Animation anim, final boolean out) {
        cancelAnimation();
        animation = anim;
        outward = out;
        time = 0f;
        if (anim == null) {
            finish(null, out);
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(anim.getDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                time = (float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                animator = null;
                finish(anim.getEndAction(), out);
            }
        });
        animator.start();
    }

    private void finish(Runnable endAction, boolean out) {
        time = 1f;
        if (out) shown = false;
        invalidate();
        if (endAction != null) endAction.run();
    }

    /** How far entry index of n has grown in (0..1) at this frame. */
    protected float progress(int index, int n) {
        float p = animation == null ? 1f : animation.entryProgress(index, n, time);
        return outward ? 1f - p : p;
    }

    protected float yOf(float value) {
        return bottom - (value - minValue) / (maxValue - minValue) * (bottom - top);
    }

    /** Horizontal centre of entry index of n. */
    protected abstract float xOf(int index, int n);

    protected abstract Rect entryArea(int index, int n, float value);

    protected abstract void onDrawChart(Canvas canvas, ArrayList<ChartSet> data);

    private void measureArea() {
        float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
        for (ChartSet set : data)
            for (int i = 0; i < set.size(); i++) {
                dataMin = Math.min(dataMin, set.getValue(i));
                dataMax = Math.max(dataMax, set.getValue(i));
            }
        if (borderMin != null) {
            minValue = borderMin;
            maxValue = borderMax;
        } else {
            minValue = dataMin == Float.MAX_VALUE ? 0 : Math.min(0, dataMin);
            maxValue = dataMax <= minValue ? minValue + 1 : dataMax;
        }
        left = getPaddingLeft();
        right = getWidth() - getPaddingRight();
        top = getPaddingTop() + labelsPaint.getTextSize() / 2;
        bottom = getHeight() - getPaddingBottom();
        // INSIDE reserves space and is drawn like OUTSIDE in this stub, whereas WilliamChart draws
        // INSIDE labels within the chart area.
        if (xLabels != LabelPosition.NONE) bottom -= labelsPaint.getTextSize() + Math.max(0, labelsSpacing + Tools.fromDpToPx(4));
        if (yLabels != LabelPosition.NONE) {
            float w = 0;
            for (float v : yLabelValues()) w = Math.max(w, labelsPaint.measureText(labelsFormat.format(v)));
            left += w + Tools.fromDpToPx(4);
        }
        if (bottom <= top) bottom = top + 1;
        if (right <= left) right = left + 1;
    }

    private ArrayList<Float> yLabelValues() {
        ArrayList<Float> values = new ArrayList<>();
        float s = step > 0 ? step : (maxValue - minValue) / Math.max(1, gridRows > 0 ? gridRows : 4);
        for (float v = minValue; v <= maxValue + s / 1000f; v += s) values.add(v);
        return values;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        measureArea();
        if (gridPaint != null) {
            for (int r = 0; r < gridRows; r++) {
                float y = top + r * (bottom - top) / gridRows;
                canvas.drawLine(left, y, right, y, gridPaint);
            }
            for (int c = 1; c < gridColumns; c++) {
                float x = left + c * (right - left) / gridColumns;
                canvas.drawLine(x, top, x, bottom, gridPaint);
            }
        }
        axisPaint.setColor(axisColor);
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        if (!shown || data.isEmpty()) return;
        if (yLabels != LabelPosition.NONE) {
            labelsPaint.setTextAlign(Paint.Align.RIGHT);
            for (float v : yLabelValues())
                canvas.drawText(labelsFormat.format(v), left - Tools.fromDpToPx(4),
                        yOf(v) + labelsPaint.getTextSize() / 3, labelsPaint);
        }
        if (xLabels != LabelPosition.NONE) {
            labelsPaint.setTextAlign(Paint.Align.CENTER);
            ChartSet set = data.get(0);
            for (int i = 0; i < set.size(); i++) {
                String label = set.getLabel(i);
                if (label != null)
                    canvas.drawText(label, xOf(i, set.size()),
                            bottom + labelsPaint.getTextSize() + Math.max(0, labelsSpacing + Tools.fromDpToPx(4)) - Tools.fromDpToPx(2), labelsPaint);
            }
        }
        onDrawChart(canvas, data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tooltip == null || !shown || data.isEmpty()) return super.onTouchEvent(event);
        // Each tap on an entry shows the tooltip again, and a tap elsewhere leaves it up;
        // WilliamChart's ChartView instead hides a shown tooltip when the user taps again.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ArrayList<Rect> areas = getEntriesArea(0);
            for (int i = 0; i < areas.size(); i++) {
                if (areas.get(i).contains((int) event.getX(), (int) event.getY())) {
                    tooltip.prepare(areas.get(i), data.get(0).getValue(i));
                    showTooltip(tooltip, true);
                    break;
                }
            }
            performClick();
        }
        return true;
    }
}
