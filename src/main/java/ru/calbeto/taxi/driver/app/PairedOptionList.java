package ru.calbeto.taxi.driver.app;

import java.util.Vector;
import ru.calbeto.app.settings.ChoiceOption;
import ru.calbeto.taxi.driver.R;

/**
 * Labelled single-choice option; a selection goes to the theme listener, a value change to the
 * theme change listener.
 */
final class PairedOptionList extends ChoiceOption
{
    PairedOptionList( TaxiDriverApplication application, String key, String id, int page, int index, int cnt, Vector values, Vector valueLabels )
    {
        super(key, id, R.layout.one_option_list, R.id.id_one_option_list_name, R.id.id_one_option_list_description, values, valueLabels);
        setListener(application.themeListener);
        setChangeListener(application.themeChangeListener);
    }
}
