/*
 * Turns a list of samples into a smoothed speed line chart inside a card and animates it in and
 * out. The constructor sets up four tooltips and starts a worker thread that fills the value
 * lists, then hands a finished LineSet to the main thread. show() either records the request until
 * that set exists or adds it to the chart, scales the axis from the tracked minimum and maximum,
 * and animates it. When the animation ends, a tooltip is placed on the highest converted value.
 * dismiss() hides the tooltips and animates the chart out.
 */
package com.milenor.runmaster.chart;

import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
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
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CardLine1 extends CardController {

    /**
     * The axis runs from min_value * 0.7 to max_value * 3, so with values from 2 to 5 it spans 1.4
     * to 15, and the line sits in the lower part of the card with room above it for the tooltip.
     */
    private final float min_factor = 0.7f;
    private final float max_factor = 3f;
    private final LineChartView mChart;
    /**
     * Set when show() starts an animation and cleared by the end action, so show() calls made
     * during that animation return early.
     */
    private boolean isAnimating;
    private final Context mContext;
    private final boolean isKMH;
    /**
     * The worker thread in loadValues appends to these four lists together, so index j refers to
     * the same sample in each of them.
     */
    public List<Float> mValues = new ArrayList<Float>();
    public List<Float> mValues1 = new ArrayList<Float>();
    public List<String> mLabels = new ArrayList<String>();
    public List<Integer> mOrders = new ArrayList<Integer>();
    /**
     * The maximum starts at 0, so show() draws nothing unless some value is positive; the minimum
     * starts at Float.MAX_VALUE, so the first value always replaces it.
     */
    private float max_value = 0f, min_value = Float.MAX_VALUE;
    private final App mApp;
    private LineSet lineSet;
    /**
     * Stores a show() request that arrived before lineSet existed, together with its action, so it
     * can be replayed once the set is posted.
     */
    private boolean shouldShow;
    private Runnable showAction;
    private Tooltip mTip1, mTip2, mTip3, mTip4;




    /**
     * Returns before the values are ready, because loadValues only starts the worker thread; the
     * chart view must already be looked up by then.
     */
    public CardLine1(LinearLayoutCompat cardRoot,ArrayList<Float> data, boolean iskmh, Activity mContext) {
        super(cardRoot,mContext);
        mChart = cardRoot.findViewById(R.id.lineChart1);
        this.mContext = mContext;
        isKMH = iskmh;
        mApp = App.getInstance();
        createToolTip();
        loadValues(data,iskmh);


    }

    /**
     * Tooltips 1 and 2 are labelled with the distance unit and tooltips 3 and 4 with the speed
     * unit, using metric or imperial units depending on isKMH.
     */
    private void createToolTip() {
        mTip1 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);
        mTip2 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);
        mTip3 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);
        mTip4 = new Tooltip(mContext, R.layout.tooltip_cardline, R.id.value);
        String label1,label2;

        if(isKMH){
            label1 ="m";
            label2 ="km/h";
        }else {
            label1 ="ft";
            label2 ="mph";

        }

        AppCompatTextView text1 = mTip1.findViewById(R.id.value);
        text1.setTextColor(mContext.getResources().getColor(R.color.colorAccent1, null));

        AppCompatTextView text2 = mTip2.findViewById(R.id.value);
        text2.setTextColor(mContext.getResources().getColor(R.color.colorAccent1, null));

        AppCompatTextView text3 = mTip3.findViewById(R.id.value);
        text3.setTextColor(mContext.getResources().getColor(R.color.colorAccent2, null));

        AppCompatTextView text4 = mTip4.findViewById(R.id.value);
        text4.setTextColor(mContext.getResources().getColor(R.color.colorAccent, null));


        AppCompatTextView text21 = mTip1.findViewById(R.id.value1);
        text21.setTextColor(mContext.getResources().getColor(R.color.colorAccent1, null));

        AppCompatTextView text22 = mTip2.findViewById(R.id.value1);
        text22.setTextColor(mContext.getResources().getColor(R.color.colorAccent1, null));

        AppCompatTextView text23 = mTip3.findViewById(R.id.value1);
        text23.setTextColor(mContext.getResources().getColor(R.color.colorAccent2, null));

        AppCompatTextView text24 = mTip4.findViewById(R.id.value1);
        text24.setTextColor(mContext.getResources().getColor(R.color.colorAccent, null));


        ((AppCompatTextView) mTip1.findViewById(R.id.value1)).setText(label1);
        ((AppCompatTextView) mTip2.findViewById(R.id.value1)).setText(label1);
        ((AppCompatTextView) mTip3.findViewById(R.id.value1)).setText(label2);
        ((AppCompatTextView) mTip4.findViewById(R.id.value1)).setText(label2);

        mTip1.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);
        mTip2.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);
        mTip3.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);
        mTip4.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);

        // Each tooltip is 50 x 20 dp; the same sizes are used again below to compute the pivot.
        int w = (int) Tools.fromDpToPx(50);
        int h = (int) Tools.fromDpToPx(20);

        mTip1.setDimensions(w,h);
        mTip2.setDimensions(w,h);
        mTip3.setDimensions(w,h);
        mTip4.setDimensions(w,h);


        mTip1.setMargins(0, 0, 0, 0);
        mTip2.setMargins(0, 0, 0, 0);
        mTip3.setMargins(0, 0, 0, 0);
        mTip4.setMargins(0, 0, 0, 0);


        mTip1.setEnterAnimation(
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f))
                .setDuration(200);
        mTip1.setExitAnimation(
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f))
                .setDuration(200);

        mTip2.setEnterAnimation(
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f))
                .setDuration(200);
        mTip2.setExitAnimation(
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f))
                .setDuration(200);


        mTip3.setEnterAnimation(
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f))
                .setDuration(200);
        mTip3.setExitAnimation(
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f))
                .setDuration(200);

        mTip4.setEnterAnimation(
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f))
                .setDuration(200);
        mTip4.setExitAnimation(
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f))
                .setDuration(200);


        // The pivot is the bottom centre of the 50 x 20 dp box, so the scale animations grow from
        // and shrink toward the point the tooltip sits above.
        mTip1.setPivotX(Tools.fromDpToPx(50) / 2f);
        mTip1.setPivotY(Tools.fromDpToPx(20));
        mTip2.setPivotX(Tools.fromDpToPx(50) / 2f);
        mTip2.setPivotY(Tools.fromDpToPx(20));
        mTip3.setPivotX(Tools.fromDpToPx(50) / 2f);
        mTip3.setPivotY(Tools.fromDpToPx(20));
        mTip4.setPivotX(Tools.fromDpToPx(50) / 2f);
        mTip4.setPivotY(Tools.fromDpToPx(20));



    }
    /**
     * Runs when the show animation ends. Before indexing, it checks that the chart has the same
     * number of entries as the list, so the entry area at mxid matches the value at mxid.
     */
    private Runnable getEndAction(final List<Float> mValues2) {
        return new Runnable() {
            @Override
            public void run() {
                isAnimating = false;
               if(mChart.getEntriesArea(0).size() == mValues2.size()) {
                   int mxid = getMaxvalueID(mValues2);
                   // getMaxvalueID returns 0 when no value is positive, so this check keeps a
                   // tooltip off a zero or negative point.
                   if (mValues2.get(mxid) > 0) {
                       mChart.showTooltip(getToolTip3(mxid, mValues2),true);
                   }
               }


            }
        };
    }
    /**
     * Returns the first index of the strictly largest positive value, for example 1 for [1, 3, 3,
     * 2]. For an empty list, or one with no value above 0, it returns 0.
     */
    private int getMaxvalueID(List<Float> l) {
       int maxid = 0;
       float max = 0;
        for (int i = 0; i < l.size(); i++) {
            if(l.get(i)>max){
                max = l.get(i);
                maxid= i;
            }
        }

        return maxid;
    }

    private Tooltip getToolTip3(int mxid,final List<Float> mValues2) {
        // Shows at most one decimal place, so a value of 12.34 appears as 12.3.
        mTip3.setValueFormat(new DecimalFormat("###.#"));
        mTip3.prepare(mChart.getEntriesArea(0).get(mxid), mValues2.get(mxid));
        return mTip3;
    }


    /**
     * Does the per-sample work on a new thread. With empty data it returns before posting
     * anything, so lineSet stays null and show() only records the request.
     */
    private void loadValues(final ArrayList<Float> data, final boolean iskmh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (data.size()==0)return;
                for (int j = 0; j <data.size(); j++) {

                    // The existing comment treats this value as m/s. The chart plots it
                    // unconverted, and the axis bounds come from it.
                    float kmh = mApp.getspeed(j,data);

                    mValues.add(kmh);

                    // convert m/s to km/h or mph
                    mValues1.add(kmh*(iskmh?3.6f:2.2369363f));
                    // Labels are left empty because show() hides the X-axis labels.
                    mLabels.add("");
                    // The sequence 0..n-1 becomes the overlap order of the show and dismiss
                    // animations, so points animate from left to right.
                    mOrders.add(j);

                    if (kmh > max_value) max_value = kmh;
                    if (kmh < min_value) min_value = kmh;

                }
                LineSet set = new LineSet();
                for (int j = 0; j < mValues.size(); j++) set.addPoint(mLabels.get(j), mValues.get(j));
                // The set is handed over on the main thread, where show() reads it and queues a
                // request, so no request is missed; a queued show() touches views and runs there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        lineSet = set;
                        if (shouldShow) {
                            show(showAction);
                            // The replayed show() finds lineSet set and does not touch the flag
                            // itself, so it is cleared here to stop the request from being
                            // replayed again.
                            shouldShow = false;
                        }
                    }
                });
            }
        }).start();

    }
    /**
     * Tooltips are removed first so none stay floating over the chart while it animates out; the
     * caller's action runs when the dismiss animation ends.
     */
    @Override
    public void dismiss(Runnable action) {
        super.dismiss(action);
        mChart.dismissAllTooltips();
        Animation anim = new Animation();
        anim.setOverlap(1.f, mOrders.stream().mapToInt(Integer::intValue).toArray());
        anim.setEndAction(action);
        mChart.dismiss(anim);


    }


    public void reset(){
        mChart.reset();

    }
    /**
     * super.show runs even when the request is deferred, so a deferred request reaches it twice:
     * once now and once when it is replayed.
     */
    @Override
    public void show(Runnable action) {
        super.show(action);
        if (lineSet==null){
            shouldShow = true;
            this.showAction = action;
            return;
        }
        // A second call during an animation, or a data set whose largest value is 0, returns
        // without changing the chart.
        if (isAnimating || max_value == 0f) return;
        isAnimating = true;
        // Clearing the chart before addData keeps repeated show() calls from stacking the same set
        // several times.
        mChart.reset();
        mChart.animate().alpha(1).setDuration(300);

        int[] gradient = {mContext.getColor(R.color.colorAccent2), mContext.getColor(R.color.colorTransparent)};
        lineSet.setColor( mContext.getColor(R.color.colorAccent2));
        lineSet.setGradientFill(gradient, new float[]{0.1f, 1.f});
        lineSet.setThickness(3f);
        lineSet.setSmooth(true);
        mChart.addData(lineSet);
        mChart.setAxisBorderValues(min_value * min_factor, max_value * max_factor);
        mChart.setXLabels(AxisRenderer.LabelPosition.NONE).setYLabels(AxisRenderer.LabelPosition.NONE);
        Animation anim = new Animation();
        // An overlap of 1 with the sequential orders staggers the points across the animation
        // instead of moving them all at once.
        anim.setOverlap(1.f, mOrders.stream().mapToInt(Integer::intValue).toArray());
        anim.setEndAction(getEndAction(mValues1));
        mChart.show(anim);

        // The negative spacing is applied after show() starts and pulls the axis labels 8 dp
        // inward.
        mChart.setAxisLabelsSpacing((int) Tools.fromDpToPx(-8));
    }
}
