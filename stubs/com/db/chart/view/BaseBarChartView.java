// Stand-in for com.db.chart.view.BaseBarChartView of WilliamChart 2.x: bar spacing and corner
// radius shared by the bar charts.
package com.db.chart.view;

import android.content.Context;
import android.util.AttributeSet;

public abstract class BaseBarChartView extends ChartView {

    float barSpacing;
    float cornerRadius;

    public BaseBarChartView(Context context) {
        super(context);
    }

    public BaseBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Space in px between neighbouring bars. */
    public void setBarSpacing(float spacing) {
        barSpacing = spacing;
    }

    public void setRoundCorners(float radius) {
        cornerRadius = radius;
    }
}
