/*
 * A fixed-price tariff whose amount is the price given at construction.
 */
package ru.calbeto.taxi.driver.app.order;

public final class FlatTariff extends Tariff {

    public FlatTariff(int n, String label, double price, boolean active) {
        super(n, (byte) 0, label, false);
        amount = price;
    }
}
