// Stand-in for com.db.chart.model.BarSet of WilliamChart 2.x: bars of one colour.
package com.db.chart.model;

public class BarSet extends ChartSet {
    public BarSet() {
    }

    public void addBar(String label, float value) {
        addEntry(new Bar(label, value));
    }

    public BarSet setColor(int color) {
        for (ChartEntry e : getEntries()) e.setColor(color);
        return this;
    }
}
