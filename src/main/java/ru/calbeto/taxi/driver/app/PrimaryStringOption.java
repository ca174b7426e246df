package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.settings.TextOption;
import ru.calbeto.taxi.driver.R;

/**
 * Text option shown masked when isSoundAlertOn is set; read once when built.
 */
final class PrimaryStringOption extends TextOption
{
    PrimaryStringOption( TaxiDriverApplication application, String key, String id, int page, int index, int cnt )
    {
        super(key, id, R.layout.one_option_string, R.id.id_one_option_string_name, R.id.id_one_option_string_description);
        setPassword(application.isSoundAlertOn());        
    }
}
