/*
 * Two public static bytes, not final, set to 1 and 0.
 */
package ru.calbeto.taxi.driver.app.order;

public final class KindConstants {
    public static byte kindOne = 0x01;
    public static byte kindZero = 0x00;
}
