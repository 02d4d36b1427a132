// Stand-in for com.db.chart.model.Bar of WilliamChart 2.x: an entry of a BarSet.
package com.db.chart.model;

public class Bar extends ChartEntry {
    public Bar(String label, float value) {
        super(label, value);
    }
}
