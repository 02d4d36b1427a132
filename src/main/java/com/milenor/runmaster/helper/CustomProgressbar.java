/*
 * Draws a normal progress bar with a dashed black vertical marker over it. The marker's position
 * is a fraction of the width, set through setLinefactor.
 */
package com.milenor.runmaster.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CustomProgressbar extends ProgressBar {
    private Paint linePaint;
    /**
     * Defaults to 0, which puts the marker at the left edge. A value of 0 to 1 spans the width.
     */
    private float linefactor;

    public CustomProgressbar(Context context) {
        super(context);
        init();
    }

    public CustomProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomProgressbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        linePaint = new Paint();
        linePaint.setARGB(255,0,0,0);
        linePaint.setStrokeWidth(2.5f);
        // Draws 5-pixel dashes with 5-pixel gaps.
        float[] intervals = {5,5,5,5};
        DashPathEffect dashPath = new DashPathEffect(intervals, 0.0f);
        linePaint.setPathEffect(dashPath);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The bar is drawn first so the marker stays on top of it.
        super.onDraw(canvas);
        int x = getWidth();
        int y = getHeight();
        // For example, width 400 and factor 0.25 put the line at x = 100, from top to bottom.
        canvas.drawLine((x * linefactor), 0, (x * linefactor), y, linePaint);
    }

    public void setLinefactor(float factor){
        // No redraw is requested here, so the marker moves on the next draw pass.
        linefactor = factor;
    }


}
