package ru.calbeto.taxi.driver.app.order;

public final class DiscountTariff extends Tariff {

    public DiscountTariff(int nIndex, String label, byte kind, byte modeIn, double percentIn, boolean negativeIn) {
        super(nIndex, kind, label, true);
        mode = modeIn;
        rate = percentIn;
        negative = negativeIn;
    }

    // In percent mode the rate is a percentage of the sum, otherwise a fixed amount.
    public final double calculate(double sumIn) {
        // A negative discount flips the sign of the result in both modes.
        int sign = negative ? -1 : 1;
        // Example: rate 10 on sum 250 gives 25 in percent mode and 10 otherwise.
        double sum = mode == percentMode ? (double) sign * rate * sumIn / 100D : (double) sign * rate;
        amount = sum;
        lastInput = (int) sumIn;
        return sum;
    }

    private static byte percentMode = 1;
    private byte mode;
    private double rate;
    private boolean negative;

}
