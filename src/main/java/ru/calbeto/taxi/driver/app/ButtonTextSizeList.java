/*
 * Settings choice for one text size, drawn with the shared one-option-list layout. Its changes go
 * to the application's textSizeListener, the same listener the other text-size lists register, so
 * any of them triggers the same handling.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;
import ru.calbeto.app.settings.ChoiceOption;
import ru.calbeto.taxi.driver.R;

/**
 * Size from preference 96, read by TextSizer.applyButtonTextSize; a change drops cached sizes.
 */
final class ButtonTextSizeList extends ChoiceOption
{
    ButtonTextSizeList( TaxiDriverApplication application, String title, String key, int layoutId, int nameViewId, int descriptionViewId, Vector values )
    {
        super(title, key, R.layout.one_option_list, R.id.id_one_option_list_name, R.id.id_one_option_list_description, values);
        setChangeListener(application.textSizeListener);
    }
}
