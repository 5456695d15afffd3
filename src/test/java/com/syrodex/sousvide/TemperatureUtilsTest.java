/*
 * Checks both Celsius-to-Fahrenheit overloads: the BigDecimal one keeps one rounded decimal, and
 * the int one truncates.
 */
package com.syrodex.sousvide;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigDecimal;

public class TemperatureUtilsTest {

    @Test
    public void decimalKeepsOneRoundedDecimalAndWholeDegreesTruncate() {
        assertEquals(new BigDecimal("149.9"), TemperatureUtils.celsiusToFahrenheit(new BigDecimal("65.5")));
        // 62.25 * 1.8 + 32 = 144.05, and the half rounds up.
        assertEquals(new BigDecimal("144.1"), TemperatureUtils.celsiusToFahrenheit(new BigDecimal("62.25")));
        // 56 gives 132.8, truncated to 132.
        assertEquals(132, TemperatureUtils.celsiusToFahrenheit(56));
        assertEquals(212, TemperatureUtils.celsiusToFahrenheit(100));
    }
}
