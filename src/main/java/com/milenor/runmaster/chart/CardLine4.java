/*
 * Drives a card's line chart of float values. A background thread loads them into lists and a
 * LineSet and hands the set to the main thread, and show() waits for that hand-off. show() then
 * styles the set, attaches a tooltip that formats values to one decimal, and sets the axis from
 * the data's range padded by 2 units each way. When the minimum is negative, the top bound is also
 * raised by the minimum's magnitude. The end action only clears isanimating, which keeps shows
 * from overlapping; dismiss() removes the tooltips and animates the entries out in index order.
 */
package com.milenor.runmaster.chart;

import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.db.chart.animation.Animation;
import com.db.chart.model.LineSet;
import com.db.chart.renderer.AxisRenderer;
import com.db.chart.tooltip.Tooltip;
import com.db.chart.util.Tools;
import com.db.chart.view.LineChartView;
import com.milenor.runmaster.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardLine4 extends CardController {
    /**
     * Filled by the loader thread in input order: each value, its text as a label, and the indices
     * 0..n-1 as the animation order.
     */
    public List<Float> mValues = new ArrayList<>();
    public List<String> mLabels = new ArrayList<>();
    public List<Integer> mOrders = new ArrayList<Integer>();

    private final LineChartView mChart;
    private final Context mContext;

    private LineSet lineset;
    private boolean isanimating;
    private float min_value;
    private float max_value;
    /**
     * Holds the magnitude of a negative minimum, otherwise 0; loadValues adds it to the top bound.
     */
    private float offset;
    private boolean shouldshowing;
    private Runnable showaction;

    public CardLine4(LinearLayoutCompat v, ArrayList<Float> dataset, Activity c) {
        super(v, c);

        mChart = v.findViewById(R.id.lineChart4);
        mContext = c;

        loadValues(dataset);
    }

    /**
     * Only re-enables show(); unlike the integer chart, no tooltips are placed when the animation
     * ends.
     */
    private Runnable getEndAction() {
        return new Runnable() {
            @Override
            public void run() {
                isanimating = false;
            }
        };
    }

    /**
     * Builds a new tooltip each time; the pattern ##.# shows 12.34 as 12.3.
     */
    private Tooltip getToolTip() {
        Tooltip tip = new Tooltip(mContext, R.layout.tooltip_cardline4, R.id.value);
        tip.setValueFormat(new DecimalFormat("##.#"));

        tip.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);

        tip.setDimensions((int) Tools.fromDpToPx(40), (int) Tools.fromDpToPx(20));
        // The 8 dp bottom margin lifts the tooltip above its point, and the pivot sits at the
        // bottom centre of the 40 by 20 dp box.
        tip.setMargins(0, 0, 0, (int) Tools.fromDpToPx(8));

        tip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f))
                .setDuration(200);
        tip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0))
                .setDuration(200);

        tip.setPivotX(Tools.fromDpToPx(40) / 2);
        tip.setPivotY(Tools.fromDpToPx(20));
        return tip;
    }

    private void loadValues(final ArrayList<Float> values) {
        Thread fillDataList = new Thread(new Runnable() {
            public void run() {

                if (values.isEmpty())
                    return;

                min_value = Collections.min(values);
                // For values [-3, 5], the offset is 3 and max_value is 3 + 5 + 2 = 10; for [1, 4],
                // the offset stays 0 and max_value is 6.
                if (min_value < 0)
                    offset = min_value * -1;

                max_value = offset + Collections.max(values) + 2.0f;

                for (int i = 0; i < values.size(); i++) {
                    mValues.add(values.get(i));
                    // Labels are the values' text, so 5 gives "5.0".
                    mLabels.add(String.valueOf(values.get(i)));
                    mOrders.add(i);
                }

                LineSet set = new LineSet();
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
        mChart.dismissAllTooltips();

        Animation anim = new Animation();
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

        isanimating = true;

        mChart.reset();
        mChart.animate().alpha(1f).setDuration(300);

        int[] gradients = {mContext.getColor(R.color.colorAccent), mContext.getColor(R.color.colorTransparent)};
        lineset.setColor(mContext.getColor(R.color.colorAccent));
        lineset.setGradientFill(gradients, new float[]{0f, 1f});
        lineset.setThickness(2);
        lineset.setSmooth(true);

        mChart.addData(lineset);
        // A fresh tooltip from getToolTip is attached each time show() runs.
        mChart.setTooltips(getToolTip());

        // The lower bound sits 2 below the minimum: [-3, 5] gives an axis of -5 to 10, and [1, 4]
        // gives -1 to 6.
        mChart.setAxisBorderValues(min_value - 2.0f, max_value);

        mChart.setXLabels(AxisRenderer.LabelPosition.NONE);
        mChart.setYLabels(AxisRenderer.LabelPosition.NONE);

        Animation anim = new Animation();
        // Entries appear in index order, taken from mOrders.
        anim.setOverlap(1, mOrders.stream().mapToInt(Integer::intValue).toArray());
        anim.setEndAction(getEndAction());

        mChart.show(anim);

        mChart.setAxisLabelsSpacing((int) Tools.fromDpToPx(-8));
    }
}
