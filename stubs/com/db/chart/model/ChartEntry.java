// Stand-in for com.db.chart.model.ChartEntry of WilliamChart 2.x: one labelled value of a set.
package com.db.chart.model;

public abstract class ChartEntry {
    private final String label;
    private float value;
    private int color = 0xFF000000;
    /**
     * Stays true, as this stub has no setVisible, unlike WilliamChart's ChartEntry.
     */
    private boolean visible = true;

    ChartEntry(String label, float value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }
}
