package com.garvavo.kievanrus.utils;

import java.math.BigDecimal;
import java.util.Random;

public class RandomHelper {

    private static final Random random = new Random();

    /**
     * Both bounds are included: randomBetween(0, 2) gives 0, 1 or 2. A max below min gives min.
     */
    public static int randomBetween(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    public static long randomBetween(long min, long max) {
        if (max <= min) {
            return min;
        }
        return Math.min(max, min + (long) (random.nextDouble() * (max - min + 1)));
    }

    public static double randomBetween(double min, double max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextDouble() * (max - min);
    }

    /**
     * A value from min up to max, not rounded. A max below min gives min.
     */
    public static BigDecimal randomBetween(BigDecimal min, BigDecimal max) {
        if (max.compareTo(min) <= 0) {
            return min;
        }
        return min.add(max.subtract(min).multiply(BigDecimal.valueOf(random.nextDouble())));
    }

    /**
     * 0 to max, both included. Used for rare events, e.g. below 30 out of 10000.
     */
    public static int randomInWideRange(int max) {
        return randomBetween(0, max);
    }
}
