/*
 * Settings text field for the password, on the shared one-option-string layout. Whether its value
 * is masked comes from the application's isPasswordMasked() flag.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.settings.TextOption;
import ru.calbeto.taxi.driver.R;

/**
 * Password (preference 2), shown masked when isPasswordMasked is set; read once when built.
 */
final class PasswordOption extends TextOption
{
    PasswordOption( TaxiDriverApplication application, String title, String key, int layoutId, int nameViewId, int descriptionViewId )
    {
        super(title, key, R.layout.one_option_string, R.id.id_one_option_string_name, R.id.id_one_option_string_description);
        setPassword(application.isPasswordMasked());
    }
}
