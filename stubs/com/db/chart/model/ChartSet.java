// Stand-in for com.db.chart.model.ChartSet of WilliamChart 2.x: the entries a chart draws.
package com.db.chart.model;

import java.util.ArrayList;

public abstract class ChartSet {
    private final ArrayList<ChartEntry> entries = new ArrayList<>();

    public void addEntry(ChartEntry entry) {
        entries.add(entry);
    }

    public ArrayList<ChartEntry> getEntries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    public ChartEntry getEntry(int index) {
        return entries.get(index);
    }

    public float getValue(int index) {
        return entries.get(index).getValue();
    }

    public String getLabel(int index) {
        return entries.get(index).getLabel();
    }
}
