// Stand-in for com.db.chart.model.LineSet of WilliamChart 2.x: points joined by a line, with an
// optional gradient fill under it and optional smoothing.
package com.db.chart.model;

public class LineSet extends ChartSet {
    private int color = 0xFF000000;
    private float thickness = 4f;
    private boolean smooth;
    private int[] gradientColors;
    private float[] gradientPositions;

    public LineSet() {
    }

    public void addPoint(String label, float value) {
        addEntry(new Point(label, value));
    }

    public LineSet setColor(int color) {
        this.color = color;
        return this;
    }

    public LineSet setThickness(float thickness) {
        if (thickness < 0) throw new IllegalArgumentException("Line thickness can't be <= 0.");
        this.thickness = thickness;
        return this;
    }

    public LineSet setSmooth(boolean smooth) {
        this.smooth = smooth;
        return this;
    }

    public LineSet setGradientFill(int[] colors, float[] positions) {
        if (colors == null || colors.length == 0)
            throw new IllegalArgumentException("Colors argument can't be null or empty.");
        this.gradientColors = colors;
        this.gradientPositions = positions;
        return this;
    }

    public int getColor() {
        return color;
    }

    public float getThickness() {
        return thickness;
    }

    public boolean isSmooth() {
        return smooth;
    }

    public int[] getGradientColors() {
        return gradientColors;
    }

    public float[] getGradientPositions() {
        return gradientPositions;
    }
}
