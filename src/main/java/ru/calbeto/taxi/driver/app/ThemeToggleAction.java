package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.settings.ActionListener;

/**
 * Settings action that only sets the service's visible flag to true.
 */
final class ThemeToggleAction implements ActionListener
{
    private TaxiDriverApplication  application;

    ThemeToggleAction( TaxiDriverApplication application )
    {
        this.application = application;
    }
     
    @Override
    public final void onAction()
    {
        application.getService().setVisibleFlag(true);
    }
}
