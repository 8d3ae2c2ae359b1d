package com.dalvatra.lib.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class BigDecimalUtil {

    /**
     * v1 / v2, rounded half up to scale decimal places.
     */
    public static double div(double v1, double v2, int scale) {
        // For example, div(2, 3, 2) gives 0.67. A v2 of 0 makes divide throw ArithmeticException.
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP)
                .doubleValue();
    }
}
