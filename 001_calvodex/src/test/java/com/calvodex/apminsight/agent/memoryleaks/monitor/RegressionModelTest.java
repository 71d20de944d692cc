/*
 * Feeds sizes to RegressionModel at 10-second steps and checks isGrowing: steady growth over four
 * samples counts, two samples are too few, large swings don't count, and only the latest window
 * matters.
 */
package com.calvodex.apminsight.agent.memoryleaks.monitor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegressionModelTest {

    private static RegressionModel sampled(long... sizes) {
        // 20 is the window size the last case relies on.
        RegressionModel model = new RegressionModel("list", 20);
        for (int i = 0; i < sizes.length; i++) {
            model.addData(i * 10000L, sizes[i]);
        }
        return model;
    }

    @Test
    void onlySteadyGrowthWithinTheWindowIsALeak() {
        assertTrue(sampled(1000, 1100, 1250, 1300).isGrowing());
        assertFalse(sampled(1000, 1100).isGrowing());
        assertFalse(sampled(1000, 5000, 1100, 4900, 1050, 5100, 1000).isGrowing());
        // Only the latest 20 samples count: steady growth after an early, larger size is a leak.
        long[] sizes = new long[25];
        for (int i = 0; i < sizes.length; i++) {
            // The first 5 samples are 50000, then i*1000 gives 5000 up to 24000; the last 20
            // samples rise steadily.
            sizes[i] = i < 5 ? 50000 : i * 1000;
        }
        assertTrue(sampled(sizes).isGrowing());
    }
}
