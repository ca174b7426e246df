/*
 * Checks DiscountTariff.calculate: its fourth argument chooses a percentage of the input or a
 * fixed amount, and its last flag negates the result.
 */
package ru.calbeto.taxi.driver.app.order;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DiscountTariffTest {

    @Test
    public void percentModeTakesShareOfSumOtherModesFixedAmount() {
        assertEquals(25.0, new DiscountTariff(1, "", (byte) 0, (byte) 1, 10, false).calculate(250), 1e-9);
        assertEquals(10.0, new DiscountTariff(1, "", (byte) 0, (byte) 0, 10, false).calculate(250), 1e-9);
    }

    @Test
    public void negativeDiscountFlipsSignAndRemembersInput() {
        DiscountTariff tariff = new DiscountTariff(1, "", (byte) 0, (byte) 1, 10, true);
        // 10 percent of 250.7 is 25.07, negated; amount stores the same figure, while lastInput
        // keeps the input as the whole number 250.
        assertEquals(-25.07, tariff.calculate(250.7), 1e-9);
        assertEquals(-25.07, tariff.amount, 1e-9);
        assertEquals(250, tariff.lastInput);
    }
}
