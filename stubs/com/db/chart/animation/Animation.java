// Stand-in for com.db.chart.animation.Animation of WilliamChart 2.x: how long the entries of a
// chart take to grow in (or shrink out), in which order they overlap, and what runs at the end.
package com.db.chart.animation;

public class Animation {
    public static final int DEFAULT_DURATION = 1000;

    private int duration;
    private float overlap = 1f;
    private int[] order;
    private Runnable endAction;

    public Animation() {
        this(DEFAULT_DURATION);
    }

    public Animation(int duration) {
        this.duration = duration;
    }

    public Animation setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * factor 1 starts every entry at once, 0 one after another; order gives the entry indexes in
     * the order they start.
     */
    public Animation setOverlap(float factor, int[] order) {
        this.overlap = Math.max(0f, Math.min(1f, factor));
        this.order = order;
        return this;
    }

    public Animation setEndAction(Runnable endAction) {
        this.endAction = endAction;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public Runnable getEndAction() {
        return endAction;
    }

    /**
     * Share of the animation (0..1) that entry index has reached when the whole animation is at
     * time fraction t, for n entries.
     */
    public float entryProgress(int index, int n, float t) {
        if (n <= 1) return t;
        int rank = index;
        if (order != null) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    rank = i;
                    break;
                }
            }
        }
        float piece = 1f / (1f + (n - 1) * (1f - overlap));
        float start = rank * (1f - overlap) * piece;
        return Math.max(0f, Math.min(1f, (t - start) / piece));
    }
}
