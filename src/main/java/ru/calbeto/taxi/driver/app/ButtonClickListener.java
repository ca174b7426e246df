/*
 * Forwards each click on the meter's state button to TaxiMeterScreen.updateButtons, using the
 * screen passed at construction.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener
{

   @Override
   public final void onClick(View view)
   {
       screen.updateButtons();
   }

    private TaxiMeterScreen screen;

    ButtonClickListener(TaxiMeterScreen screen_)
    {
        screen = screen_;
    }
}
