package com.syrodex.sousvide;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * F = C * 9 / 5 + 32.
 */
public class TemperatureUtils {

    /**
     * Rounded half up to one decimal, e.g. 65.5 gives 149.9.
     */
    public static BigDecimal celsiusToFahrenheit(BigDecimal celsius) {
        return celsius.multiply(BigDecimal.valueOf(9)).divide(BigDecimal.valueOf(5))
                .add(BigDecimal.valueOf(32)).setScale(1, RoundingMode.HALF_UP);
    }

    /**
     * Whole degrees, truncated, e.g. 56 gives 132 (132.8).
     */
    public static int celsiusToFahrenheit(int celsius) {
        return celsius * 9 / 5 + 32;
    }
}
