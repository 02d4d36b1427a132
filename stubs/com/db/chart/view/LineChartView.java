// Stand-in for com.db.chart.view.LineChartView of WilliamChart 2.x: draws each LineSet as a
// (optionally smoothed) line with an optional gradient fill down to the bottom of the area.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.db.chart.model.ChartSet;
import com.db.chart.model.LineSet;
import com.db.chart.util.Tools;

import java.util.ArrayList;

public class LineChartView extends ChartView {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = Tools.fromDpToPx(6);

    public LineChartView(Context context) {
        super(context);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xOf(int index, int n) {
        if (n <= 1) return (left + right) / 2;
        return left + index * (right - left) / (n - 1);
    }

    @Override
    protected Rect entryArea(int index, int n, float value) {
        float x = xOf(index, n), y = yOf(value);
        return new Rect((int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius));
    }

    @Override
    protected void onDrawChart(Canvas canvas, ArrayList<ChartSet> data) {
        for (ChartSet chartSet : data) {
            if (!(chartSet instanceof LineSet) || chartSet.size() == 0) continue;
            LineSet set = (LineSet) chartSet;
            int n = set.size();
            float[] xs = new float[n], ys = new float[n];
            for (int i = 0; i < n; i++) {
                xs[i] = xOf(i, n);
                ys[i] = bottom + (yOf(set.getValue(i)) - bottom) * progress(i, n);
            }
            Path line = new Path();
            line.moveTo(xs[0], ys[0]);
            for (int i = 1; i < n; i++) {
                if (set.isSmooth()) {
                    int p = Math.max(0, i - 2), q = Math.min(n - 1, i + 1);
                    line.cubicTo(xs[i - 1] + (xs[i] - xs[p]) / 6, ys[i - 1] + (ys[i] - ys[p]) / 6,
                            xs[i] - (xs[q] - xs[i - 1]) / 6, ys[i] - (ys[q] - ys[i - 1]) / 6, xs[i], ys[i]);
                } else {
                    line.lineTo(xs[i], ys[i]);
                }
            }
            if (set.getGradientColors() != null) {
                Path fill = new Path(line);
                fill.lineTo(xs[n - 1], bottom);
                fill.lineTo(xs[0], bottom);
                fill.close();
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setShader(new LinearGradient(0, top, 0, bottom, set.getGradientColors(),
                        set.getGradientPositions(), Shader.TileMode.CLAMP));
                canvas.drawPath(fill, fillPaint);
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getThickness());
            canvas.drawPath(line, linePaint);
        }
    }
}
