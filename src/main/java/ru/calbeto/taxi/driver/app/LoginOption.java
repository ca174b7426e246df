/*
 * Settings text field for the login, on the shared one-option-string layout. Whether its value is
 * masked comes from the application's isLoginMasked() flag.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.settings.TextOption;
import ru.calbeto.taxi.driver.R;

/**
 * Login (preference 1), shown masked when isLoginMasked is set; read once when built.
 */
final class LoginOption extends TextOption
{
    LoginOption( TaxiDriverApplication application, String title, String key, int layoutId, int nameViewId, int descriptionViewId )
    {
        super(title, key, R.layout.one_option_string, R.id.id_one_option_string_name, R.id.id_one_option_string_description);
        setPassword(application.isLoginMasked());        
    }
}
