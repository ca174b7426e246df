/*
 * Base for tariffs, holding index, kind, label, a computed amount and the last input used. The
 * base copy returns this same instance.
 */
package ru.calbeto.taxi.driver.app.order;

public class Tariff {

    protected Tariff(int n, byte k, String label, boolean active) {
        lastInput = 0;
        kind = k;
        this.label = label;
        index = n;
        this.active = active;
    }

    public Tariff copy() {
        return this;
    }

    public int index;
    byte kind;
    protected int lastInput;
    String label;
    double amount;
    public boolean active;
}
