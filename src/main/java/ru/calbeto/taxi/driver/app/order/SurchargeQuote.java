/*
 * A quote that also carries a surcharge, taken from the constructor's last argument, beside the
 * count and amount.
 */
package ru.calbeto.taxi.driver.app.order;

public final class SurchargeQuote extends Quote {

    public SurchargeQuote(int count, String label, double uSum, double uBaseSum) {
        super(count, label, uSum);
        surcharge = uBaseSum;
    }

    public final double getSurcharge() {
        return surcharge;
    }

    double surcharge;
}
