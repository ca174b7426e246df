package ru.calbeto.taxi.driver.app.states;

import ru.calbeto.app.controller.Marker;

/**
 * Screen type codes of the order screens: the meter (TaxiMeter), the fare (FareInfo) and the
 * receipt (FareReceiptBuilder); the three values are consecutive, 10 through 12.
 */
public final class OrderStates extends Marker {
    public static final int METER_SCREEN = 10;
    public static final int FARE_SCREEN = 11;
    public static final int RECEIPT_SCREEN = 12;
}
