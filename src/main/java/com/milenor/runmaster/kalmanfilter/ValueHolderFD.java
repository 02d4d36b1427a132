/*
 * Same as the double holder, except the value is a float returned boxed as Float. The noise stays
 * a double.
 */
package com.milenor.runmaster.kalmanfilter;

public class ValueHolderFD {
    private final float value;
    private final double noise;

    public ValueHolderFD(float value, double noise) {
        this.value = value;
        this.noise = noise;
    }

    public Double getNoise() {
        return noise;
    }

    public Float getValue() {
        return value;
    }
}
