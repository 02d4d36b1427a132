/*
 * Immutable pair of a double value and its noise figure. Both getters box the stored primitive
 * into a Double.
 */
package com.milenor.runmaster.kalmanfilter;

public class ValueHolderDD {
    private final double value;
    private final double noise;

    public ValueHolderDD(double value, double noise) {
        this.value = value;
        this.noise = noise;
    }

    public Double getNoise() {
        return noise;
    }

    public Double getValue() {
        return value;
    }
}
