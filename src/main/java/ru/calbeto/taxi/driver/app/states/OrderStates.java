package ru.calbeto.taxi.driver.app.states;

import ru.calbeto.app.controller.Marker;

/**
 * Order state codes; the three values are consecutive, 10 through 12.
 */
public final class OrderStates extends Marker {
    public static final int STATE_FIRST = 10;
    public static final int STATE_SECOND = 11;
    public static final int STATE_THIRD = 12;
}
