/*
 * Settings action that schedules a reset-confirmation dialog on the screen; the task reaches the
 * application through this action's field.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.settings.ActionListener;

final class ResetAction implements ActionListener
{
    final TaxiDriverApplication  application;

    ResetAction( TaxiDriverApplication application )
    {
        this.application = application;
    }
    
    @Override
    public final void onAction()
    {
        application.getService().runOnScreen(new ResetDialogTask(this));
    }
}
