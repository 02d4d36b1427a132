/*
 * Turns a list of double samples into an animated line-chart card with two tooltips on it. The
 * constructor sets up four tooltips. It then starts a worker thread that averages consecutive
 * samples into points and records their minimum and maximum. When done, the worker posts a
 * finished LineSet back to the main thread. show() draws that set with y bounds padded from the
 * minimum and maximum. The chart animation's end action labels the highest and lowest points,
 * using values converted to feet when isKMH is false.
 */
package com.milenor.runmaster.chart;

import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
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
import java.util.List;

/**
 * Each override calls the CardController version first, then drives mChart.
 */
public class CardLine2 extends CardController {

    private final LineChartView mChart;

    /**
     * mTip1 and mTip2 carry distance units (m or ft) and are the ones getEndAction places on the
     * maximum and minimum points; mTip3 and mTip4 carry speed units.
     */
    private Tooltip mTip1, mTip2, mTip3, mTip4;
    private final Context mContext;

    /**
     * Set when show() starts the chart animation and cleared by the end action, so a show()
     * arriving mid-animation returns early.
     */
    private boolean isanimating;

    private final boolean isKMH;

    /**
     * True while a show() request waits for the worker's LineSet; the posted hand-over replays it
     * with showaction and then clears it.
     */
    private boolean shouldshowing;

    /**
     * Stays null until the worker's post lands on the main thread; show() treats null as not
     * loaded yet.
     */
    private LineSet lineset;
    private Runnable showaction;

    /**
     * mValues holds the plotted averages. mValues1 holds the same averages, multiplied by 3.28084
     * when isKMH is false, and feeds the tooltips.
     */
    public List<Float> mValues = new ArrayList<>();
    public List<Float> mValues1 = new ArrayList<>();

    public List<String> mLabels = new ArrayList<>();
    /**
     * Point indices 0 to n-1 in order, passed to Animation.setOverlap by show() and dismiss().
     */
    public List<Integer> mOrders = new ArrayList<>();

    /**
     * These start values are replaced by the first average. If max_value is still 0 after loading,
     * no average was above zero and show() draws nothing.
     */
    private float max_value = 0;
    private float min_value = Float.MAX_VALUE;

    /**
     * Pads the y-axis, so a minimum of 50 and a maximum of 200 give bounds 45 to 220.
     */
    private final float min_factor = 0.9f;
    private final float max_factor = 1.1f;


    public CardLine2(LinearLayoutCompat parentview, ArrayList<Double> list, boolean isKMH, Activity context) {
        super(parentview, context);
        this.mChart = parentview.findViewById(R.id.lineChart2);
        this.mContext = context;
        // isKMH must be assigned before createToolTip, which reads it to choose the unit texts.
        this.isKMH = isKMH;

        createToolTip();

        // Returns at once; the chart data reaches the main thread later.
        loadValues(list, isKMH);

    }

    private void createToolTip() {

        this.mTip1 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);
        this.mTip2 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);
        this.mTip3 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);
        this.mTip4 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);

        String bottom1;
        String bottom2;
        // Tips 1 and 2 get the distance unit and tips 3 and 4 the speed unit for the chosen
        // system.
        if (isKMH) {
            bottom1 = "m";
            bottom2 = "km/h";
        } else {
            bottom1 = "ft";
            bottom2 = "mph";
        }

        ((AppCompatTextView) this.mTip1.findViewById(R.id.value)).setTextColor(this.mContext.getResources().getColor(R.color.colorAccent1, null));
        ((AppCompatTextView) this.mTip2.findViewById(R.id.value)).setTextColor(this.mContext.getResources().getColor(R.color.colorAccent1, null));
        ((AppCompatTextView) this.mTip3.findViewById(R.id.value)).setTextColor(this.mContext.getResources().getColor(R.color.colorAccent, null));
        ((AppCompatTextView) this.mTip4.findViewById(R.id.value)).setTextColor(this.mContext.getResources().getColor(R.color.colorAccent, null));

        ((AppCompatTextView) this.mTip1.findViewById(R.id.value1)).setTextColor(this.mContext.getResources().getColor(R.color.colorAccent1, null));
        ((AppCompatTextView) this.mTip2.findViewById(R.id.value1)).setTextColor(this.mContext.getResources().getColor(R.color.colorAccent1, null));
        ((AppCompatTextView) this.mTip3.findViewById(R.id.value1)).setTextColor(this.mContext.getResources().getColor(R.color.colorAccent, null));
        ((AppCompatTextView) this.mTip4.findViewById(R.id.value1)).setTextColor(this.mContext.getResources().getColor(R.color.colorAccent, null));

        ((AppCompatTextView) this.mTip1.findViewById(R.id.value1)).setText(bottom1);
        ((AppCompatTextView) this.mTip2.findViewById(R.id.value1)).setText(bottom1);
        ((AppCompatTextView) this.mTip3.findViewById(R.id.value1)).setText(bottom2);
        ((AppCompatTextView) this.mTip4.findViewById(R.id.value1)).setText(bottom2);

        this.mTip1.setVerticalAlignment(Tooltip.Alignment.TOP_TOP);
        this.mTip2.setVerticalAlignment(Tooltip.Alignment.BOTTOM_BOTTOM);
        this.mTip3.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);
        this.mTip4.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);

        this.mTip1.setDimensions((int) Tools.fromDpToPx(50f), (int) Tools.fromDpToPx(20f));

        this.mTip2.setDimensions((int) Tools.fromDpToPx(50f), (int) Tools.fromDpToPx(20f));

        this.mTip3.setDimensions((int) Tools.fromDpToPx(50f), (int) Tools.fromDpToPx(20f));

        this.mTip4.setDimensions((int) Tools.fromDpToPx(50f), (int) Tools.fromDpToPx(20f));


        this.mTip1.setMargins(0, 0, 0, 0);
        this.mTip2.setMargins(0, 0, 0, 0);
        this.mTip3.setMargins(0, 0, 0, 0);
        this.mTip4.setMargins(0, 0, 0, 0);


        // Each tip grows to full size and opacity on entry and shrinks to nothing on exit, both
        // over 200 ms, around the pivot set below.
        this.mTip1.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f)).setDuration(200);
        this.mTip1.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f)).setDuration(200);


        this.mTip2.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f)).setDuration(200);
        this.mTip2.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f)).setDuration(200);


        this.mTip3.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f)).setDuration(200);
        this.mTip3.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f)).setDuration(200);


        this.mTip4.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f)).setDuration(200);
        this.mTip4.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f)).setDuration(200);


        // The pivot uses half of 50 dp and all of 20 dp, the same values given to setDimensions,
        // so each tip scales from one shared anchor.
        this.mTip1.setPivotX(Tools.fromDpToPx(50f) / 2);
        this.mTip1.setPivotY(Tools.fromDpToPx(20f));

        this.mTip2.setPivotX(Tools.fromDpToPx(50f) / 2);
        this.mTip2.setPivotY(Tools.fromDpToPx(20f));

        this.mTip3.setPivotX(Tools.fromDpToPx(50f) / 2);
        this.mTip3.setPivotY(Tools.fromDpToPx(20f));

        this.mTip4.setPivotX(Tools.fromDpToPx(50f) / 2);
        this.mTip4.setPivotY(Tools.fromDpToPx(20f));

    }

    /**
     * A new end action is built for each show(). The size check only draws tooltips when the chart
     * has one entry rectangle for set 0 per list value. show() starts the animation only when
     * max_value is above zero, so the list is not empty here. A tooltip is skipped when its value
     * is not above zero.
     */
    private Runnable getEndAction(final List<Float> values) {

        return new Runnable() {

            @Override
            public void run() {

                CardLine2.this.isanimating = false;

                if (CardLine2.this.mChart.getEntriesArea(0).size() == values.size()) {

                    final int maxid = getMaxvalueID(values);
                    final int minid = getMinvalueID(values);

                    if (values.get(maxid) > 0) {
                        CardLine2.this.mChart.showTooltip(getToolTip1(maxid, values), true);
                    }

                    if (values.get(minid) > 0) {
                        CardLine2.this.mChart.showTooltip(getToolTip2(minid, values), true);
                    }

                }


            }

        };

    }

    /**
     * Returns the index of the first largest value. Because the search starts at 0, it returns 0
     * when no value is above zero. For [3, 7, 7, 2] it returns 1.
     */
    private int getMaxvalueID(List<Float> lists) {

        float value = 0;
        int m = 0;

        for (int i = 0; i < lists.size(); i++) {

            if ((lists.get(i)) > value) {
                value = lists.get(i);
                m = i;
            }

        }

        return m;

    }

    /**
     * Returns the index of the first smallest value, or 0 for an empty list. For [3, 1, 1, 5] it
     * returns 1.
     */
    private int getMinvalueID(List<Float> lists) {

        float value = Float.MAX_VALUE;
        int m = 0;

        for (int i = 0; i < lists.size(); i++) {

            if ((lists.get(i)) < value) {
                value = lists.get(i);
                m = i;
            }

        }

        return m;

    }

    /**
     * Takes the set-0 entry rectangle at index id and prepares mTip1 with it and the value at that
     * index. The caller passes mValues1, so the value is in the tooltip's unit.
     */
    private Tooltip getToolTip1(int id, List<Float> lists) {

        final Rect rec = this.mChart.getEntriesArea(0).get(id);
        this.mTip1.prepare(rec, lists.get(id));
        return this.mTip1;

    }

    /**
     * Same as getToolTip1 but fills mTip2, which marks the minimum.
     */
    private Tooltip getToolTip2(int id, List<Float> lists) {

        final Rect rec = this.mChart.getEntriesArea(0).get(id);
        this.mTip2.prepare(rec, lists.get(id));
        return this.mTip2;

    }

    /**
     * The worker thread writes mValues, mValues1, mLabels, mOrders, max_value and min_value. Only
     * lineset is assigned on the main thread, after the loop has finished.
     */
    private void loadValues(final ArrayList<Double> list, final boolean isKMH) {

        new Thread((new Runnable() {

            @Override
            public void run() {

                // average consecutive samples so that about 12 points are plotted
                final int step = (list.size() > 12) ? list.size() / 12 : 0;
                int index = 0;
                double value = 0;

                for (int i = 0; i < list.size(); i++) {

                    value += list.get(i);
                    index++;

                    // With step 0, this test passes after every sample, so each sample becomes its
                    // own point. Thirty samples give step 2 and 15 points. A hundred samples give
                    // step 8 and 12 points, and the last 4 samples never fill a group, so they are
                    // not added.
                    if (index >= step) {
                        final float average = (float) (value / index);

                        CardLine2.this.mValues.add(average);
                        // Only the tooltip list is converted; the plotted values and the min and
                        // max stay in the input unit.
                        CardLine2.this.mValues1.add(isKMH ? average : average * 3.28084F);
                        CardLine2.this.mLabels.add("");
                        // Records the new point's index for the animation order.
                        CardLine2.this.mOrders.add(CardLine2.this.mValues.size() - 1);

                        if (average > max_value) {
                            max_value = average;
                        }

                        if (average < min_value) {
                            min_value = average;
                        }

                        // Clearing both counters starts the next group.
                        index = 0;
                        value = 0;

                    }

                }

                // The set is built from the lists just filled, before the main thread can see it.
                LineSet set = new LineSet();
                for (int i = 0; i < CardLine2.this.mValues.size(); i++)
                    set.addPoint(CardLine2.this.mLabels.get(i), CardLine2.this.mValues.get(i));

                // The set is handed over on the main thread, where show() reads it and queues a
                // request, so no request is missed. A show() that arrived while loading is
                // replayed there with the action it was given, because it touches views.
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

        })).start();

    }

    @Override
    public void dismiss(Runnable action) {
        // Removes the tooltips before the chart's exit animation, whose end runs the caller's
        // action.
        super.dismiss(action);

        this.mChart.dismissAllTooltips();

        final Animation mAnim = new Animation();
        mAnim.setOverlap(1f, this.mOrders.stream().mapToInt(Integer::intValue).toArray());
        mAnim.setEndAction(action);
        this.mChart.dismiss(mAnim);

    }

    public void reset() {
        this.mChart.reset();
    }


    @Override
    public void show(final Runnable action) {
        super.show(action);

        if (lineset == null) {
            shouldshowing = true;
            showaction = action;
            return;
        }

        // Leaves the chart untouched while an animation runs or when no point is above zero. A
        // request queued during loading is replayed by the hand-over and reaches this check too.
        if (isanimating || max_value == 0) {
            return;
        }

        isanimating = true;

        // Clears the chart so this run starts from empty before the set is added again.
        this.mChart.reset();
        this.mChart.animate().alpha(1f).setDuration(300);

        int[] color =
                {this.mContext.getColor(R.color.colorAccent1), this.mContext.getColor(R.color.colorTransparent)};

        // The set is restyled on every show; its gradient fades from the accent color to
        // transparent between stops 0.1 and 1.
        lineset.setColor(this.mContext.getColor(R.color.colorAccent1));
        lineset.setGradientFill(color, new float[]{0.1f, 1f});
        lineset.setThickness(3f);
        lineset.setSmooth(true);
        this.mChart.addData(lineset);

        final Paint mGridPaint = new Paint();
        mGridPaint.setColor(this.mContext.getColor(R.color.colorDivider));
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setAntiAlias(true);
        mGridPaint.setAlpha(180);
        mGridPaint.setStrokeWidth(Tools.fromDpToPx(0.25f));

        // DEFINE A GRID FOR THE MAIN CHART
        this.mChart.setAxisBorderValues(min_value * min_factor, max_value * max_factor);
        // Four grid rows and no columns, drawn with the thin, semi-transparent paint above.
        this.mChart.setGrid(4, 0, mGridPaint);

        this.mChart.setXLabels(AxisRenderer.LabelPosition.NONE);
        this.mChart.setYLabels(AxisRenderer.LabelPosition.NONE);

        final Animation mAnim = new Animation();
        mAnim.setOverlap(1f, this.mOrders.stream().mapToInt(Integer::intValue).toArray());
        // The end action gets mValues1, so the tooltips show feet when isKMH is false while the
        // line stays in the input unit.
        mAnim.setEndAction(getEndAction(mValues1));
        this.mChart.show(mAnim);

        // The negative spacing of 8 dp is applied after the show animation has been started.
        this.mChart.setAxisLabelsSpacing((int) Tools.fromDpToPx(-8f));

    }

}
