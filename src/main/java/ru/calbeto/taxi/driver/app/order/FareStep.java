package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.app.BinaryUtils;

public final class FareStep {
    int thresholdKm;
    double baseFare;
    double perUnit;
    int unitSize;
    double rateStep;
    private double limit;
    byte inMode;
    private byte outMode;

    public FareStep(int thresholdKm, double baseFare, double perUnit,
                    int unitSize, byte inMode, double rateStep, byte outMode,
                    double limit) {
        this.thresholdKm = thresholdKm;
        this.baseFare = baseFare;
        this.perUnit = perUnit;
        this.unitSize = unitSize;
        this.rateStep = rateStep;
        this.limit = limit;
        this.inMode = inMode;
        this.outMode = outMode;
    }

    /**
     * A distance within 0.00001 of zero costs 0, not the base fare. Otherwise the distance is
     * rounded to rateStep, the base fare is charged, and only the part beyond thresholdKm adds
     * perUnit per unitSize, with output rounding applied only in that case. Example: base 100,
     * threshold 2, unit 1, per unit 20, distance 5 gives 100 + 3 × 20 = 160 before output
     * rounding. A unitSize of 0 gives an infinite price.
     */
    public final double priceFor(double distance) {
        if (Math.abs(distance) < 0.00001) {
            return 0;
        }
        double price = 0, distanceKm = BinaryUtils.roundToStep(distance,
                rateStep, inMode);
        price = baseFare;
        if (Math.max(0, distanceKm - thresholdKm) > 0) {
            price += Math.max(0, distanceKm - thresholdKm) / unitSize * perUnit;
            price = BinaryUtils.roundToStep(price, limit, outMode);
        }
        return price;
    }

    public final int getThresholdKm() {
        return thresholdKm;
    }

    public final double getBaseFare() {
        return baseFare;
    }

    public final double getPerUnit() {
        return perUnit;
    }
}
