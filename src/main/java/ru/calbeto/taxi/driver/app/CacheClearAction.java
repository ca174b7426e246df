/*
 * Choice-change listener that clears TextSizer's cached sizes each time the watched choice
 * changes; the constructor keeps no reference.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.settings.ChoiceChangeListener;
import ru.calbeto.support.misc.TextSizer;

final class CacheClearAction implements ChoiceChangeListener
{
    CacheClearAction( TaxiDriverApplication application )
    {
        ;
    }
    
    @Override
    public final void onChanged()
    {
        TextSizer.resetCachedSizes();        
    }
}
