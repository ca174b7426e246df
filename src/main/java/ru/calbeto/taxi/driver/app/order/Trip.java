/*
 * Gathers the figures of one trip (items, fare, waiting cost and minutes, meter values, manual
 * price and bonus) into one object that offers only getters. Every value arrives through the
 * public constructor, which hands the shared fields to the private one and then sets autoCompleted
 * itself.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

public final class Trip {

    /**
     * Sets every field except autoCompleted, which keeps Java's default of false; being private,
     * it is reached only through the public constructor below.
     */
    private Trip(Vector items, double fare, double waitingCost, int graceMinutes, int waitMinutes,
            boolean metered, double meterFare, double baseFare, double billableTime, double billableDistance,
            double idleTime, int waitLimitMinutes, int waitedMinutes, boolean hasManualPrice, double manualPrice,
            double bonusAmount) {
        this.items = items;
        this.fare = fare;
        this.waitingCost = waitingCost;
        this.graceMinutes = graceMinutes;
        this.waitMinutes = waitMinutes;
        this.metered = metered;
        this.meterFare = meterFare;
        this.baseFare = baseFare;
        this.billableTime = billableTime;
        this.billableDistance = billableDistance;
        this.idleTime = idleTime;
        this.waitLimitMinutes = waitLimitMinutes;
        this.waitedMinutes = waitedMinutes;
        this.hasManualPrice = hasManualPrice;
        this.manualPrice = manualPrice;
        this.bonusAmount = bonusAmount;
    }

    /**
     * autoCompleted sits between waitedMinutes and hasManualPrice, and both are boolean, so
     * swapping them still compiles.
     */
    public Trip(Vector items, double fare, double waitingCost, int graceMinutes, int waitMinutes,
            boolean metered, double meterFare, double baseFare, double billableTime, double billableDistance,
            double idleTime, int waitLimitMinutes, int waitedMinutes, boolean autoCompleted, boolean hasManualPrice,
            double manualPrice, double bonusAmount) {
        // Java requires the this(...) call to be the first statement, so autoCompleted can only be
        // assigned once it returns.
        this(items, fare, waitingCost, graceMinutes, waitMinutes, metered, meterFare, baseFare, billableTime,
                billableDistance, idleTime, waitLimitMinutes, waitedMinutes, hasManualPrice, manualPrice, bonusAmount);
        // Set after delegation; without this, autoCompleted stays false.
        this.autoCompleted = autoCompleted;
    }

    /**
     * Returns the stored Vector itself, not a copy, so a caller that changes it changes this
     * trip's item list too; a null passed to the constructor comes back as null.
     */
    public final Vector getItems() {
        return items;
    }

    public final double getFare() {
        return fare;
    }

    public final double getWaitingCost() {
        return waitingCost;
    }

    public final int getGraceMinutes() {
        return graceMinutes;
    }

    public final int getWaitMinutes() {
        return waitMinutes;
    }

    public final int getWaitLimitMinutes() {
        return waitLimitMinutes;
    }

    public final int getWaitedMinutes() {
        return waitedMinutes;
    }

    public final boolean isMetered() {
        return metered;
    }

    public final double getMeterFare() {
        return meterFare;
    }

    public final double getBillableTime() {
        return billableTime;
    }

    public final double getBillableDistance() {
        return billableDistance;
    }

    public final double getIdleTime() {
        return idleTime;
    }

    public final double getBaseFare() {
        return baseFare;
    }

    public final boolean isAutoCompleted() {
        return autoCompleted;
    }

    /**
     * manualPrice is stored whatever this flag says; the class never checks one against the other.
     */
    public final boolean hasManualPrice() {
        return hasManualPrice;
    }

    public final double getManualPrice() {
        return manualPrice;
    }

    public final double getBonusAmount() {
        return bonusAmount;
    }

    /**
     * Fields are private and have no setters, so after construction only this class could change
     * them; the contents of the items Vector are the exception, since getItems shares it.
     */
    private Vector items;
    private double fare;
    private double waitingCost;
    private int graceMinutes;
    private int waitMinutes;
    private boolean metered;
    private double meterFare;
    private double baseFare;
    private double billableTime;
    private double billableDistance;
    private double idleTime;
    private int waitLimitMinutes;
    private int waitedMinutes;
    private boolean hasManualPrice;
    private double manualPrice;
    private double bonusAmount;
    private boolean autoCompleted;

}
