/*
 * A command button option that always uses the list_item_command layout, its text view, tag 0 and
 * a fixed image, together with the given id, name and listener.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.app.settings.ActionListener;
import ru.calbeto.app.settings.ButtonOption;
import ru.calbeto.taxi.driver.R;

final class CommandListItem extends ButtonOption {
	

	CommandListItem(TaxiDriverApplication taxiDriverApplication, String id,
			String name, int layoutId, int textViewId, int item,ActionListener listener) {
		super(id, name, R.layout.list_item_command, R.id.id_lim_text, 0, listener);
		
		// Инициализируем картинку
		this.setImage(R.id.id_lim_image, R.drawable.connect_48_on_64);
		
	}
	
}
