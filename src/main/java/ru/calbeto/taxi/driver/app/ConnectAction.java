/*
 * Settings action that looks up the application's service on every onAction call instead of
 * caching it. Each call sets the visible flag to true, so repeated presses have no further effect.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.settings.ActionListener;

/**
 * Settings action that connects: it only sets the service's visible flag to true.
 */
final class ConnectAction implements ActionListener
{
    private TaxiDriverApplication  application;

    ConnectAction( TaxiDriverApplication application )
    {
        this.application = application;
    }
     
    @Override
    public final void onAction()
    {
        application.getService().setVisibleFlag(true);
    }
}
