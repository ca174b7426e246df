/*
 * Settings text field for the server addresses, on the shared one-option-string layout. Whether
 * its value is masked comes from the application's isServerAddressMasked() flag.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.settings.TextOption;
import ru.calbeto.taxi.driver.R;

/**
 * Server addresses (preference 3), masked when isServerAddressMasked is set; read once when built.
 */
final class ServerAddressOption extends TextOption
{
    ServerAddressOption( TaxiDriverApplication application, String title, String key, int layoutId, int nameViewId, int descriptionViewId )
    {
        super(title, key, R.layout.one_option_string, R.id.id_one_option_string_name, R.id.id_one_option_string_description);
        setPassword(application.isServerAddressMasked());
    }
}
