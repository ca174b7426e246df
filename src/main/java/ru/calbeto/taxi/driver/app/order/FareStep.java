package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.app.BinaryUtils;

public final class FareStep {
    int freeMinutes;
    double baseFare;
    double perUnit;
    int unitSize;
    double rateStep;
    private double limit;
    byte inMode;
    private byte outMode;

    public FareStep(int freeMinutes, double baseFare, double perUnit,
                    int unitSize, byte inMode, double rateStep, byte outMode,
                    double limit) {
        this.freeMinutes = freeMinutes;
        this.baseFare = baseFare;
        this.perUnit = perUnit;
        this.unitSize = unitSize;
        this.rateStep = rateStep;
        this.limit = limit;
        this.inMode = inMode;
        this.outMode = outMode;
    }

    /**
     * A time within 0.00001 of zero costs 0, not the base fare. Otherwise the minutes are
     * rounded to rateStep, the base fare is charged, and only the part beyond freeMinutes adds
     * perUnit per unitSize, with output rounding applied only in that case. Example: base 100,
     * 2 free minutes, unit 1, per unit 20, 5 minutes give 100 + 3 × 20 = 160 before output
     * rounding. A unitSize of 0 gives an infinite price.
     */
    public final double priceFor(double minutes) {
        if (Math.abs(minutes) < 0.00001) {
            return 0;
        }
        double price = 0, rounded = BinaryUtils.roundToStep(minutes,
                rateStep, inMode);
        price = baseFare;
        if (Math.max(0, rounded - freeMinutes) > 0) {
            price += Math.max(0, rounded - freeMinutes) / unitSize * perUnit;
            price = BinaryUtils.roundToStep(price, limit, outMode);
        }
        return price;
    }

    public final int getFreeMinutes() {
        return freeMinutes;
    }

    public final double getBaseFare() {
        return baseFare;
    }

    public final double getPerUnit() {
        return perUnit;
    }
}
