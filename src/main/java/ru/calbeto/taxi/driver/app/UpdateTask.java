/*
 * An Action that, when performed, refreshes the given screen's views from the meter captured when
 * it was created.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.Action;

final class UpdateTask extends Action
{

   @Override
   public final void perform()
   {
       screen.updateDisplay(meter);
   }

    private TaxiMeterScreen screen;
    private final TaxiMeter meter;

    UpdateTask(TaxiMeterScreen screen_, TaxiMeter meter)
    {
        screen = screen_;
        this.meter = meter;
    }
}
