// Stand-in for com.db.chart.util.Tools of WilliamChart 2.x (com.diogobernardino:williamchart,
// not served here): unit conversion used by the chart cards.
package com.db.chart.util;

import android.content.res.Resources;

public final class Tools {
    private Tools() {
    }

    public static float fromDpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
