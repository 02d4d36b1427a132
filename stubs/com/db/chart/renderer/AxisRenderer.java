// Stand-in for com.db.chart.renderer.AxisRenderer of WilliamChart 2.x: only the label placement
// enum that the chart cards pass to ChartView.setXLabels/setYLabels.
package com.db.chart.renderer;

public abstract class AxisRenderer {
    public enum LabelPosition {
        NONE, OUTSIDE, INSIDE
    }
}
