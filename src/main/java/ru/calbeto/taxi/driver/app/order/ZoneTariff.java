/*
 * A tariff that turns an input value into a fare by rounding, scaling and rounding again, keeping
 * the result in amount and the rounded input in lastInput.
 */
package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.app.BinaryUtils;

public final class ZoneTariff extends Tariff {

    public ZoneTariff(int nIndex, String label, byte zoneIn, boolean startFee, double startIn, double startPriceIn,
            double interRateIn, double intraRateIn, double interUpperLimIn, double interIncIn, boolean active) {
        super(nIndex, zoneIn, label, active);
        useBase = startFee;
        base = startIn;
        step = startPriceIn;
        ratio = interRateIn;
        divisor = intraRateIn;
        limit = interUpperLimIn;
        cap = interIncIn;
    }

    /**
     * Two roundings go through BinaryUtils.roundToStep, first the input with limit and then the
     * fare with cap; when useBase is false, both base and step count as zero.
     */
    public final double calculate(double initialFare) {
        double base = useBase ? this.base : 0.0;
        double distance = BinaryUtils.roundToStep(initialFare, limit, 0);
        // Before the final rounding, base 50, step 2, distance 5, divisor 1 and ratio 10 give 50 +
        // (5 - 2) / 1 * 10 = 80.
        double fare = BinaryUtils.roundToStep(base + (distance - (useBase ? step : 0.0)) / divisor * ratio, cap, 0);
        this.amount = fare;
        this.lastInput = (int) distance;
        return this.amount;
    }

    @Override
    public final Tariff copy() {
        // Unlike the base class, returns a new tariff with the same settings, whose amount and
        // lastInput start over at zero.
        return new ZoneTariff(index, label, kind, useBase, base, step, ratio, divisor, limit, cap, active);
    }

    private boolean useBase;
    private double base;
    private double step;
    private double ratio;
    private double divisor;
    private double limit;
    private double cap;


}
