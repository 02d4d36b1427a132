/*
 * Drives a card's line chart of integer readings. The constructor builds the tooltips and starts a
 * background thread, which copies the data into lists and a LineSet and hands the set to the main
 * thread. show() either waits for that hand-off or styles the set, sets the axis bounds from the
 * data's minimum and maximum, and animates the chart. Its end action marks the highest and lowest
 * entries with tooltips showing "bpm". dismiss() removes the tooltips and animates the chart out
 * in the same entry order. The isanimating flag, cleared only by the end action, keeps a second
 * show() from restarting a running animation.
 */
package com.milenor.runmaster.chart;

import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.db.chart.animation.Animation;
import com.db.chart.model.LineSet;
import com.db.chart.renderer.AxisRenderer;
import com.db.chart.tooltip.Tooltip;
import com.db.chart.util.Tools;
import com.db.chart.view.LineChartView;
import com.milenor.runmaster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardLine3 extends CardController {
    /**
     * Filled by the loader thread in input order: mValues holds each integer as a Float, mLabels
     * holds an empty label per point, and mOrders holds the indices 0..n-1 used as the animation
     * order.
     */
    public List<Float> mValues = new ArrayList<>();
    public List<String> mLabels = new ArrayList<>();
    public List<Integer> mOrders = new ArrayList<Integer>();

    private final LineChartView mChart;
    private final Context mContext;
    /**
     * mTip3 marks the highest entry and mTip4 the lowest; each is reused on every show, and
     * prepare() moves it to the entry's rect.
     */
    private Tooltip mTip1;
    private Tooltip mTip2;
    private Tooltip mTip3;
    private Tooltip mTip4;

    private LineSet lineset;
    private boolean isanimating;
    /**
     * loadValues overwrites these with the data's minimum and maximum; show() skips drawing while
     * max_value is 0.
     */
    private float min_value = Float.MAX_VALUE;
    private float max_value = 0;

    /**
     * Axis padding: the lower bound is 70% of the minimum and the upper bound 140% of the maximum,
     * so readings from 100 to 160 give an axis of 70 to 224.
     */
    private final float min_factor = 0.7f;
    private final float max_factor = 1.4f;
    /**
     * Set by show() when it runs before the data set exists; the main-thread hand-off in
     * loadValues then replays show(showaction) and clears this flag.
     */
    private boolean shouldshowing;
    private Runnable showaction;

    public CardLine3(LinearLayoutCompat v, ArrayList<Integer> dataset, Activity c) {
        super(v, c);

        mChart = v.findViewById(R.id.lineChart3);
        mContext = c;

        createToolTip();
        // Returns at once; the data arrives later on the main thread, so show() may be called
        // before lineset is set.
        loadValues(dataset);
    }

    private void createToolTip() {
        mTip1 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);
        mTip2 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);
        mTip3 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);
        mTip4 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);

        // The value text uses colorAccent1 on mTip1 and mTip2 and colorAccent on mTip3 and mTip4;
        // the unit text in R.id.value1 follows the same split.
        AppCompatTextView tv = mTip1.findViewById(R.id.value);
        tv.setTextColor(mContext.getResources().getColor(R.color.colorAccent1, null));

        tv = mTip2.findViewById(R.id.value);
        tv.setTextColor(mContext.getResources().getColor(R.color.colorAccent1, null));

        tv = mTip3.findViewById(R.id.value);
        tv.setTextColor(mContext.getResources().getColor(R.color.colorAccent, null));

        tv = mTip4.findViewById(R.id.value);
        tv.setTextColor(mContext.getResources().getColor(R.color.colorAccent, null));


        tv = mTip1.findViewById(R.id.value1);
        tv.setTextColor(mContext.getResources().getColor(R.color.colorAccent1, null));

        tv = mTip2.findViewById(R.id.value1);
        tv.setTextColor(mContext.getResources().getColor(R.color.colorAccent1, null));

        tv = mTip3.findViewById(R.id.value1);
        tv.setTextColor(mContext.getResources().getColor(R.color.colorAccent, null));

        tv = mTip4.findViewById(R.id.value1);
        tv.setTextColor(mContext.getResources().getColor(R.color.colorAccent, null));


        // Every tooltip shows the unit "bpm" in its second text view.
        tv = mTip1.findViewById(R.id.value1);
        tv.setText("bpm");

        tv = mTip2.findViewById(R.id.value1);
        tv.setText("bpm");

        tv = mTip3.findViewById(R.id.value1);
        tv.setText("bpm");

        tv = mTip4.findViewById(R.id.value1);
        tv.setText("bpm");


        // mTip1 and mTip2 use BOTTOM_TOP, the peak tooltip mTip3 uses TOP_TOP, and the low tooltip
        // mTip4 uses BOTTOM_BOTTOM.
        Tooltip.Alignment toolTipAlign = Tooltip.Alignment.BOTTOM_TOP;
        mTip1.setVerticalAlignment(toolTipAlign);
        mTip2.setVerticalAlignment(toolTipAlign);
        mTip3.setVerticalAlignment(Tooltip.Alignment.TOP_TOP);
        mTip4.setVerticalAlignment(Tooltip.Alignment.BOTTOM_BOTTOM);

        // Each tooltip is 50 by 20 dp; the pivots set at the end of this method are derived from
        // these sizes.
        mTip1.setDimensions((int) Tools.fromDpToPx(50), (int) Tools.fromDpToPx(20));

        mTip2.setDimensions((int) Tools.fromDpToPx(50), (int) Tools.fromDpToPx(20));

        mTip3.setDimensions((int) Tools.fromDpToPx(50), (int) Tools.fromDpToPx(20));

        mTip4.setDimensions((int) Tools.fromDpToPx(50), (int) Tools.fromDpToPx(20));

        mTip1.setMargins(0, 0, 0, 0);
        mTip2.setMargins(0, 0, 0, 0);
        mTip3.setMargins(0, 0, 0, 0);
        mTip4.setMargins(0, 0, 0, 0);

        // On entry the tooltips fade and scale up from zero to full size over 200 ms, and on exit
        // they shrink back the same way.
        mTip1.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f))
                .setDuration(200);
        mTip1.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0))
                .setDuration(200);

        mTip2.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f))
                .setDuration(200);
        mTip2.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0))
                .setDuration(200);

        mTip3.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f))
                .setDuration(200);
        mTip3.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0))
                .setDuration(200);

        mTip4.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f))
                .setDuration(200);
        mTip4.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0))
                .setDuration(200);

        // The pivot is the bottom centre of the 50 by 20 dp box, so the scale animations grow from
        // that point and shrink toward it.
        mTip1.setPivotX(Tools.fromDpToPx(50) / 2);
        mTip1.setPivotY(Tools.fromDpToPx(20));

        mTip2.setPivotX(Tools.fromDpToPx(50) / 2);
        mTip2.setPivotY(Tools.fromDpToPx(20));

        mTip3.setPivotX(Tools.fromDpToPx(50) / 2);
        mTip3.setPivotY(Tools.fromDpToPx(20));

        mTip4.setPivotX(Tools.fromDpToPx(50) / 2);
        mTip4.setPivotY(Tools.fromDpToPx(20));
    }

    private Runnable getEndAction(List<Float> values) {
        return new Runnable() {
            @Override
            public void run() {
                // Tooltips for the highest and lowest values, only when the
                // drawn entries match the given values
                if (mChart.getEntriesArea(0).size() == values.size()) {
                    // Both indices come from the same list that the tooltips read, so each Rect
                    // and its value line up by index.
                    int index = getMaxvalueID(values);
                    int index_min = getMinvalueID(values);

                    // An entry at or below zero gets no tooltip; if no value exceeds 0, the max
                    // index falls back to 0 and fails this test.
                    if (values.get(index) > 0) {
                        mChart.showTooltip(getToolTip3(index, values), true);
                    }

                    if (values.get(index_min) > 0) {
                        mChart.showTooltip(getToolTip4(index_min, values), true);
                    }
                }
                // Cleared even when no tooltip is shown, so the next show() can animate again.
                isanimating = false;

            }
        };
    }

    /**
     * Returns the first index that holds the largest positive value, because the comparison is
     * strict: [3, 5, 5] gives 1. When no value exceeds 0, or the list is empty, it returns 0.
     */
    private int getMaxvalueID(List<Float> floats) {
        float max_val = 0;
        int max_id = 0;

        for (int i = 0; i < floats.size(); i++) {
            if (floats.get(i) > max_val) {
                max_val = floats.get(i);
                max_id = i;
            }
        }

        return max_id;
    }

    /**
     * Returns the first index that holds the smallest value: [4, 2, 2] gives 1, and an empty list
     * gives 0.
     */
    private int getMinvalueID(List<Float> floats) {
        float min_val = Float.MAX_VALUE;
        int min_id = 0;

        for (int i = 0; i < floats.size(); i++) {
            if (floats.get(i) < min_val) {
                min_val = floats.get(i);
                min_id = i;
            }
        }

        return min_id;
    }

    /**
     * Places mTip3 over the drawn rect of the entry at index in the first data set and loads its
     * value; the index must lie within getEntriesArea(0).
     */
    private Tooltip getToolTip3(int index, List<Float> values) {
        Rect rect = mChart.getEntriesArea(0).get(index);
        mTip3.prepare(rect, values.get(index));
        return mTip3;
    }

    /**
     * Works like getToolTip3 but for the lowest entry, reusing mTip4.
     */
    private Tooltip getToolTip4(int index, List<Float> values) {
        Rect rect = mChart.getEntriesArea(0).get(index);
        mTip4.prepare(rect, values.get(index));
        return mTip4;
    }

    private void loadValues(ArrayList<Integer> values) {

        Thread fillDataList = new Thread(new Runnable() {
            public void run() {

                // With no data, lineset is never set, so any show() stays queued.
                if (values.isEmpty())
                    return;

                // The integer minimum and maximum are widened to float for the axis bounds.
                min_value = Collections.min(values);
                max_value = Collections.max(values);

                for (int i = 0; i < values.size(); i++) {
                    mValues.add(Float.valueOf(values.get(i)));
                    mLabels.add("");
                    mOrders.add(i);
                }

                LineSet set = new LineSet();
                // Points are added in list order, so point i matches index i in mValues and
                // mOrders.
                for (int i = 0; i < mValues.size(); i++) set.addPoint(mLabels.get(i), mValues.get(i));

                // The set is handed over on the main thread, where show() reads it and queues a
                // request, so no request is missed; a queued show() touches views and runs there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        lineset = set;
                        if (shouldshowing) {
                            show(showaction);
                            shouldshowing = false;
                        }
                    }
                });
            }
        });
        fillDataList.start();
    }

    @Override
    public void dismiss(Runnable endAction) {
        super.dismiss(endAction);
        // Tooltips are removed before the entries animate out.
        mChart.dismissAllTooltips();

        Animation anim = new Animation();
        // Entries leave in index order, taken from mOrders; endAction goes to the chart's dismiss
        // animation.
        anim.setOverlap(1, mOrders.stream().mapToInt(Integer::intValue).toArray());
        anim.setEndAction(endAction);
        mChart.dismiss(anim);
    }

    public void reset() {
        mChart.reset();
    }

    @Override
    public void show(Runnable showaction) {
        super.show(showaction);

        if (lineset == null) {
            // The data set is still loading: the show is queued, and loadValues runs it again
            // when it finishes.
            shouldshowing = true;
            this.showaction = showaction;
            return;
        }

        // Do not start the chart again while it is already animating.
        if (isanimating || max_value == 0)
            return;

        // Set before the chart starts and cleared only by the end action from getEndAction.
        isanimating = true;
        // Clears any data from an earlier show before the set is added again.
        mChart.reset();

        mChart.animate().alpha(1f).setDuration(300);
        mChart.setClickable(true);

        // The fill fades from colorAccent to colorTransparent, with colour stops at 0.1 and 1.
        int[] gradients = {mContext.getColor(R.color.colorAccent), mContext.getColor(R.color.colorTransparent)};
        lineset.setColor(mContext.getColor(R.color.colorAccent));
        lineset.setGradientFill(gradients, new float[]{0.1f, 1f});
        lineset.setThickness(3);
        lineset.setSmooth(true);

        mChart.addData(lineset);
        mChart.setAxisBorderValues(min_value * min_factor, max_value * max_factor);

        mChart.setXLabels(AxisRenderer.LabelPosition.NONE);
        mChart.setYLabels(AxisRenderer.LabelPosition.NONE);

        Animation anim = new Animation();
        anim.setOverlap(1, mOrders.stream().mapToInt(Integer::intValue).toArray());
        // The end action reads mValues, which holds the same values as lineset, to place the peak
        // and low tooltips.
        anim.setEndAction(getEndAction(mValues));

        mChart.show(anim);

        // Label spacing is applied after show() starts the animation.
        mChart.setAxisLabelsSpacing((int) Tools.fromDpToPx(-8));
    }
}
