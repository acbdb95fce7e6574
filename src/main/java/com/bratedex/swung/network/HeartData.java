/*
 * Immutable pair of a heart rate and an interval; toString truncates the rate toward zero, so 72.9
 * prints as 72.
 */
package com.bratedex.swung.network;

public class HeartData {

    public final double interval;
    public final double heartRate;

    public HeartData(double heartRate, double interval) {
        this.interval = interval;
        this.heartRate = heartRate;
    }

    @Override
    public String toString() {
        return Integer.toString(Double.valueOf(heartRate).intValue());
    }

    public static HeartData of(double heartRate, double interval) {
        return new HeartData(heartRate, interval);
    }
}
