package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

/**
 * Trip totals exposed only through getters, but getItems returns the stored Vector itself, so
 * changes made to it show through.
 */
public final class Trip {

    /**
     * Arguments are stored by position, not by name: uZone becomes distance, cTarId zone,
     * nTotalTime tariffType, uSwap waitingFee, cWaitTime count, cTripNum limit, hasTip rounded,
     * uTransfer minimum, uGeneralDiscount maximum.
     */
    private Trip(Vector vItems, double uStart, double uInt, int cTarId, int nTotalTime, boolean bNight, double uZone,
            double uSwap, double uSurcharge, double uDiscount, double uTip, int cWaitTime, int cTripNum,
            boolean hasTip, double uTransfer, double uGeneralDiscount) {
        items = vItems;
        baseFare = uStart;
        ratePerUnit = uInt;
        zone = cTarId;
        tariffType = nTotalTime;
        night = bNight;
        distance = uZone;
        waitingFee = uSwap;
        surcharge = uSurcharge;
        discount = uDiscount;
        tip = uTip;
        count = cWaitTime;
        limit = cTripNum;
        rounded = hasTip;
        minimum = uTransfer;
        maximum = uGeneralDiscount;
    }

    /**
     * bPaid sits between cTripNum and hasTip, and both are boolean, so swapping them still
     * compiles.
     */
    public Trip(Vector vItems, double uStart, double uInt, int cTarId, int nTotalTime, boolean bNight, double uZone,
            double uSwap, double uSurcharge, double uDiscount, double uTip, int cWaitTime, int cTripNum,
            boolean bPaid, boolean hasTip, double uTransfer, double uGeneralDiscount) {
        this(vItems, uStart, uInt, cTarId, nTotalTime, bNight, uZone, uSwap, uSurcharge, uDiscount, uTip, cWaitTime,
                cTripNum, hasTip, uTransfer, uGeneralDiscount);
        // Set after delegation; without this, paid stays false.
        paid = bPaid;
    }

    public final Vector getItems() {
        return items;
    }

    public final double getBaseFare() {
        return baseFare;
    }

    public final double getRatePerUnit() {
        return ratePerUnit;
    }

    public final int getZone() {
        return zone;
    }

    public final int getTariffType() {
        return tariffType;
    }

    public final int getCount() {
        return count;
    }

    public final int getLimit() {
        return limit;
    }

    public final boolean isNight() {
        return night;
    }

    public final double getDistance() {
        return distance;
    }

    public final double getSurcharge() {
        return surcharge;
    }

    public final double getDiscount() {
        return discount;
    }

    public final double getTip() {
        return tip;
    }

    public final double getWaitingFee() {
        return waitingFee;
    }

    public final boolean isPaid() {
        return paid;
    }

    public final boolean isRounded() {
        return rounded;
    }

    public final double getMinimum() {
        return minimum;
    }

    public final double getMaximum() {
        return maximum;
    }

    private Vector items;
    private double baseFare;
    private double ratePerUnit;
    private int zone;
    private int tariffType;
    private boolean night;
    private double distance;
    private double waitingFee;
    private double surcharge;
    private double discount;
    private double tip;
    private int count;
    private int limit;
    private boolean rounded;
    private double minimum;
    private double maximum;
    private boolean paid;

}
