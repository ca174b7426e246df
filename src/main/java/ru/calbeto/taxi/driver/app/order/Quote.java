/*
 * Holds a count and an amount set at construction and read through final getters; both fields stay
 * package-visible.
 */
package ru.calbeto.taxi.driver.app.order;

public class Quote {

    public Quote(int count, String label, double uSum) {
        this.count = count;
        amount = uSum;
    }

    public final int getCount() {
        return count;
    }

    public final double getAmount() {
        return amount;
    }

    int count;
    double amount;
}
