// Stand-in for com.db.chart.view.BarChartView of WilliamChart 2.x: vertical bars growing from the
// bottom of the area, one slot per entry.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.db.chart.model.BarSet;
import com.db.chart.model.ChartEntry;
import com.db.chart.model.ChartSet;

import java.util.ArrayList;

public class BarChartView extends BaseBarChartView {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChartView(Context context) {
        super(context);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xOf(int index, int n) {
        return left + (index + 0.5f) * (right - left) / n;
    }

    private float barWidth(int n) {
        float slot = (right - left) / n;
        return slot - barSpacing >= 1 ? slot - barSpacing : slot / 2;
    }

    @Override
    protected Rect entryArea(int index, int n, float value) {
        float x = xOf(index, n), w = barWidth(n) / 2;
        return new Rect((int) (x - w), (int) yOf(value), (int) (x + w), (int) bottom);
    }

    @Override
    protected void onDrawChart(Canvas canvas, ArrayList<ChartSet> data) {
        for (ChartSet chartSet : data) {
            if (!(chartSet instanceof BarSet)) continue;
            int n = chartSet.size();
            for (int i = 0; i < n; i++) {
                ChartEntry bar = chartSet.getEntry(i);
                if (!bar.isVisible()) continue;
                float x = xOf(i, n), w = barWidth(n) / 2;
                // Bars rise from the area's bottom, not from the zero line as in WilliamChart's
                // BarChartView; a value at the range minimum gives barTop == bottom and is
                // skipped.
                float barTop = bottom + (yOf(bar.getValue()) - bottom) * progress(i, n);
                if (barTop >= bottom) continue;
                barPaint.setColor(bar.getColor());
                canvas.drawRoundRect(new RectF(x - w, barTop, x + w, bottom), cornerRadius, cornerRadius, barPaint);
            }
        }
    }
}
