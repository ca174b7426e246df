/*
 * Change listener that reapplies the theme from preference 85: the stored string is parsed, and -1
 * gives the day theme while any other value gives night.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.settings.ChoiceChangeListener;
import ru.calbeto.taxi.driver.R;

final class ThemeSwitchAction implements ChoiceChangeListener
{
    private TaxiDriverApplication  application;

    ThemeSwitchAction( TaxiDriverApplication application )
    {
        this.application = application;
    }
     
    @Override
    public final void onChanged()
    {
        // -2 stays when the stored value is not a number, which then selects the night theme.
        int themeType = -2;
        try
        {
            themeType = Integer.valueOf(application.getPreferences().getString(85, "-2"));
        }
        catch(NumberFormatException numberformatexception)
        {
            ;
        }
                            
        int themeStyle = themeType == -1 ? R.style.AppTheme_Day : R.style.AppTheme_Night;
        TaxiDriverApplication.appService.applyTheme(themeStyle);
        
        TaxiDriverApplication.parseIntOrDefault(application.getPreferences().getString(86, "-2"));
    }
}
