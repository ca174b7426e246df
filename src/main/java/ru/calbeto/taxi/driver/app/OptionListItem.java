/*
 * A choice option on the one_option_list layout with its name and description views, whose value
 * and change callbacks both go to the application's theme listeners.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.app.settings.ChoiceOption;
import ru.calbeto.taxi.driver.R;

final class OptionListItem extends ChoiceOption {

	OptionListItem(TaxiDriverApplication taxiDriverApplication, String id,
			String name, int layout, int item, int progress, Vector items,
			Vector itemTags) {
		super(id, name, R.layout.one_option_list, R.id.id_one_option_list_name,
				R.id.id_one_option_list_description, items, itemTags);
		this.setListener(taxiDriverApplication.themeListener);
		this.setChangeListener(taxiDriverApplication.themeChangeListener);
	}

}
