package com.milenor.runmaster.chart;

import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import b.b0.q;

import c.a.b.a.a_2;
import c.c.a.c.g_2;
import c.c.a.e.b_2;

import com.db.chart.view.LineChartView;
import com.milenor.runmaster.R;

import java.util.ArrayList;
import java.util.List;

public class CardLine2 extends CardController {

    private final LineChartView mChart;

    private b_2 mTip1, mTip2, mTip3, mTip4;
    private final Context mContext;

    private boolean isanimating;

    private final boolean isKMH;

    private boolean shouldshowing;

    private g_2 lineset;
    private Runnable showaction;

    public List<Float> mValues = new ArrayList<>();
    public List<Float> mValues1 = new ArrayList<>();

    public List<String> mLabels = new ArrayList<>();
    public List<Integer> mOrders = new ArrayList<>();

    private float max_value = 0;
    private float min_value = Float.MAX_VALUE;

    private final float min_factor = 0.9f;
    private final float max_factor = 1.1f;


    /**
     * Values are averaged on a background thread, so this returns before the line set exists; a
     * show() call made before that finishes is stored and replayed by the loader.
     */
    public CardLine2(LinearLayoutCompat parentview, ArrayList<Double> list, boolean isKMH, Activity context) {
        super(parentview, context);
        this.mChart = parentview.findViewById(R.id.lineChart2);
        this.mContext = context;
        this.isKMH = isKMH;

        createToolTip();

        loadValues(list, isKMH);

    }

    private void createToolTip() {

        this.mTip1 = new b_2(mContext, R.layout.tooltip_cardline, R.id.value);
        this.mTip2 = new b_2(mContext, R.layout.tooltip_cardline, R.id.value);
        this.mTip3 = new b_2(mContext, R.layout.tooltip_cardline, R.id.value);
        this.mTip4 = new b_2(mContext, R.layout.tooltip_cardline, R.id.value);

        String bottom1;
        String bottom2;
        if (isKMH) {
            bottom1 = "m";
            bottom2 = "km/h";
        } else {
            bottom1 = "ft";
            bottom2 = "mph";
        }

        a_2.g(this.mContext, R.color.colorAccent1, null, (AppCompatTextView) this.mTip1.findViewById(R.id.value));
        a_2.g(this.mContext, R.color.colorAccent1, null, (AppCompatTextView) this.mTip2.findViewById(R.id.value));
        a_2.g(this.mContext, R.color.colorAccent, null, (AppCompatTextView) this.mTip3.findViewById(R.id.value));
        a_2.g(this.mContext, R.color.colorAccent, null, (AppCompatTextView) this.mTip4.findViewById(R.id.value));

        a_2.g(this.mContext, R.color.colorAccent1, null, (AppCompatTextView) this.mTip1.findViewById(R.id.value1));
        a_2.g(this.mContext, R.color.colorAccent1, null, (AppCompatTextView) this.mTip2.findViewById(R.id.value1));
        a_2.g(this.mContext, R.color.colorAccent, null, (AppCompatTextView) this.mTip3.findViewById(R.id.value1));
        a_2.g(this.mContext, R.color.colorAccent, null, (AppCompatTextView) this.mTip4.findViewById(R.id.value1));

        ((AppCompatTextView) this.mTip1.findViewById(R.id.value1)).setText(bottom1);
        ((AppCompatTextView) this.mTip2.findViewById(R.id.value1)).setText(bottom1);
        ((AppCompatTextView) this.mTip3.findViewById(R.id.value1)).setText(bottom2);
        ((AppCompatTextView) this.mTip4.findViewById(R.id.value1)).setText(bottom2);

        this.mTip1.c_4 = b_2.a_2.TOP_TOP;
        this.mTip2.c_4 = b_2.a_2.BOTTOM_BOTTOM;
        this.mTip3.c_4 = b_2.a_2.BOTTOM_TOP;
        this.mTip4.c_4 = b_2.a_2.BOTTOM_TOP;

        this.mTip1.h = (int) q.K(50f);
        this.mTip1.i = (int) q.K(20f);

        this.mTip2.h = (int) q.K(50f);
        this.mTip2.i = (int) q.K(20f);

        this.mTip3.h = (int) q.K(50f);
        this.mTip3.i = (int) q.K(20f);

        this.mTip4.h = (int) q.K(50f);
        this.mTip4.i = (int) q.K(20f);


        this.mTip1.d(0, 0, 0, 0);
        this.mTip2.d(0, 0, 0, 0);
        this.mTip3.d(0, 0, 0, 0);
        this.mTip4.d(0, 0, 0, 0);


        this.mTip1.b(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f)).setDuration(200);
        this.mTip1.c(PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f)).setDuration(200);


        this.mTip2.b(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f)).setDuration(200);
        this.mTip2.c(PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f)).setDuration(200);


        this.mTip3.b(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f)).setDuration(200);
        this.mTip3.c(PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f)).setDuration(200);


        this.mTip4.b(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f)).setDuration(200);
        this.mTip4.c(PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f)).setDuration(200);


        // The pivot uses half of q.K(50f) and all of q.K(20f), the same values given to h and i,
        // so each tip scales from one shared anchor.
        this.mTip1.setPivotX(q.K(50f) / 2);
        this.mTip1.setPivotY(q.K(20f));

        this.mTip2.setPivotX(q.K(50f) / 2);
        this.mTip2.setPivotY(q.K(20f));

        this.mTip3.setPivotX(q.K(50f) / 2);
        this.mTip3.setPivotY(q.K(20f));

        this.mTip4.setPivotX(q.K(50f) / 2);
        this.mTip4.setPivotY(q.K(20f));

    }

    private Runnable getEndAction(final List<Float> values) {

        return new Runnable() {

            @Override
            public void run() {

                // Cleared first, so a later show() can run even when no tooltip is added.
                CardLine2.this.isanimating = false;

                // Chart areas are indexed by value position, so tooltips are placed only when the
                // chart holds exactly one area per value.
                if (CardLine2.this.mChart.i(0).size() == values.size()) {

                    final int maxid = getMaxvalueID(values);
                    final int minid = getMinvalueID(values);

                    // A value of 0 or less gets no tooltip, including the index-0 fallback from
                    // getMaxvalueID.
                    if (values.get(maxid) > 0) {
                        CardLine2.this.mChart.r(getToolTip1(maxid, values), true);
                    }

                    if (values.get(minid) > 0) {
                        CardLine2.this.mChart.r(getToolTip2(minid, values), true);
                    }

                }


            }

        };

    }

    private int getMaxvalueID(List<Float> lists) {

        // Starting at 0 means index 0 is returned when no value is positive. The strict > keeps
        // the first of equal maxima.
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

    private int getMinvalueID(List<Float> lists) {

        // The strict < keeps the first of equal minima. An empty list returns 0.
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

    private b_2 getToolTip1(int id, List<Float> lists) {

        final Rect rec = (Rect) this.mChart.i(0).get(id);
        this.mTip1.a(rec, lists.get(id));
        return this.mTip1;

    }

    private b_2 getToolTip2(int id, List<Float> lists) {

        final Rect rec = (Rect) this.mChart.i(0).get(id);
        this.mTip2.a(rec, lists.get(id));
        return this.mTip2;

    }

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

                    // With 12 or fewer samples step is 0, so every sample becomes its own point.
                    // For example, 100 samples give step 8 and 12 points, and the last 4 samples
                    // are never averaged; 30 samples give step 2 and 15 points.
                    if (index >= step) {
                        final float average = (float) (value / index);

                        CardLine2.this.mValues.add(average);
                        // Both lists grow in the same step, so an index into mValues (the plotted
                        // line) also selects the matching entry in mValues1 (the tooltip text).
                        CardLine2.this.mValues1.add(isKMH ? average : (int) average * 3.28084F);
                        CardLine2.this.mLabels.add("");
                        // mOrders ends up as 0, 1, 2, … with one entry per plotted point.
                        CardLine2.this.mOrders.add(CardLine2.this.mValues.size() - 1);

                        // max_value stays 0 unless some average is positive, and show() then draws
                        // nothing.
                        if (average > max_value) {
                            max_value = average;
                        }

                        if (average < min_value) {
                            min_value = average;
                        }

                        index = 0;
                        value = 0;

                    }

                }

                // lineset is assigned only after every point is added, because show() treats null
                // as "still loading".
                lineset = new g_2(CardLine2.this.mLabels, CardLine2.this.mValues);

                // Replays a show() that arrived while loading, using the action it was given.
                if (shouldshowing) {
                    show(showaction);
                    shouldshowing = false;
                }

            }

        })).start();

    }

    @Override
    public void dismiss(Runnable action) {
        super.dismiss(action);

        this.mChart.e();

        final c.c.a.a.a_2 mAnim = new c.c.a.a.a_2();
        mAnim.c(1f, this.mOrders);
        mAnim.a = action;
        this.mChart.d(mAnim);

    }

    public void reset() {
        this.mChart.n();
    }


    @Override
    public void show(final Runnable action) {
        super.show(action);

        if (lineset == null) {
            shouldshowing = true;
            showaction = action;
            return;
        }

        // Skips drawing when there were no samples or no positive average. isanimating blocks a
        // second show() until the end action clears it.
        if (isanimating || max_value == 0) {
            return;
        }

        isanimating = true;

        this.mChart.n();
        this.mChart.animate().alpha(1f).setDuration(300);

        int[] color =
                {this.mContext.getColor(R.color.colorAccent1), this.mContext.getColor(R.color.colorTransparent)};

        lineset.e = this.mContext.getColor(R.color.colorAccent1);
        lineset.e(color, new float[]{0.1f, 1f});
        lineset.f(3f);
        lineset.f = true;
        this.mChart.a(lineset);

        // The Y axis set below spans 0.9 × min to 1.1 × max. For example, min 40 and max 60 give
        // an axis from 36 to 66.
        final Paint mGridPaint = new Paint();
        mGridPaint.setColor(this.mContext.getColor(R.color.colorDivider));
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setAntiAlias(true);
        // 180 of 255, so grid lines stay partly see-through.
        mGridPaint.setAlpha(180);
        mGridPaint.setStrokeWidth(q.K(0.25f));

        // DEFINE A GRID FOR THE MAIN CHART
        this.mChart.o(min_value * min_factor, max_value * max_factor);
        this.mChart.p(4, 0, mGridPaint);

        this.mChart.e.l = c.c.a.d.a_2.a_3.NONE;
        this.mChart.e.m = c.c.a.d.a_2.a_3.NONE;

        final c.c.a.a.a_2 mAnim = new c.c.a.a.a_2();
        mAnim.c(1f, this.mOrders);
        // Tooltips take their numbers from mValues1, not from the plotted mValues.
        mAnim.a = getEndAction(mValues1);
        this.mChart.q(mAnim);

        final int mMarginTop = (int) q.K(-8f);
        this.mChart.e.g = mMarginTop;

    }

}
