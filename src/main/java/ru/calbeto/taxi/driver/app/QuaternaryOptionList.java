package ru.calbeto.taxi.driver.app;

import java.util.Vector;
import ru.calbeto.app.settings.ChoiceOption;
import ru.calbeto.taxi.driver.R;

/**
 * Unlabelled single-choice option; a selection is handled by the application's sound listener.
 */
final class QuaternaryOptionList extends ChoiceOption
{
    QuaternaryOptionList( TaxiDriverApplication application, String key, String id, int page, int index, int cnt, Vector values )
    {
        super(key, id, R.layout.one_option_list, R.id.id_one_option_list_name, R.id.id_one_option_list_description, values);
        setChangeListener(application.soundListener);
    }
}
