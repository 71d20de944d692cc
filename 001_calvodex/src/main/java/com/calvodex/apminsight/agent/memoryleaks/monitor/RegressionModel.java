package com.calvodex.apminsight.agent.memoryleaks.monitor;

import java.util.LinkedList;

/**
 * Least-squares line through the latest sizes of one tracked object, kept over a sliding window
 * of samples.
 */
public class RegressionModel {

    private static final int MIN_SAMPLES = 3;
    private static final double MIN_FIT = 0.8;

    private final String name;
    private final int windowSize;
    private final LinkedList<long[]> samples = new LinkedList<>();

    public RegressionModel(String name, int windowSize) {
        this.name = name;
        this.windowSize = windowSize;
    }

    public synchronized void addData(long time, long size) {
        samples.add(new long[]{time, size});
        if (samples.size() > windowSize) {
            samples.removeFirst();
        }
    }

    /**
     * Growth in elements per minute, 0 with fewer than two samples.
     */
    public synchronized double getSlope() {
        return fit()[0];
    }

    /**
     * Growing means at least MIN_SAMPLES samples, a positive slope, and a line that explains the
     * samples well (r squared at least MIN_FIT), so a size that goes up and down is not a leak.
     */
    public synchronized boolean isGrowing() {
        double[] fit = fit();
        return samples.size() >= MIN_SAMPLES && fit[0] > 0 && fit[1] >= MIN_FIT;
    }

    private double[] fit() {
        int n = samples.size();
        if (n < 2) {
            return new double[]{0, 0};
        }
        long t0 = samples.getFirst()[0];
        double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0, sumYY = 0;
        for (long[] sample : samples) {
            double x = (sample[0] - t0) / 60000.0, y = sample[1];
            sumX += x;
            sumY += y;
            sumXY += x * y;
            sumXX += x * x;
            sumYY += y * y;
        }
        double varX = n * sumXX - sumX * sumX, varY = n * sumYY - sumY * sumY, cov = n * sumXY - sumX * sumY;
        if (varX == 0) {
            return new double[]{0, 0};
        }
        double r2 = varY == 0 ? 0 : (cov * cov) / (varX * varY);
        return new double[]{cov / varX, r2};
    }

    @Override
    public String toString() {
        return name + " (" + samples.size() + " samples)";
    }
}
