/*
 * Turns a click in a list view into a menu command: the clicked position indexes the shared items
 * vector, whose element must be a Command, and its code goes to handleMenuCommand.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.commands.Command;
import ru.calbeto.support.CameraHelper;

final class ItemClickListener implements AdapterView.OnItemClickListener {

	private DriverMainScreen screen;
	private final Vector items;
	
	ItemClickListener(DriverMainScreen driverMainScreen, Vector items) {
		
		this.screen=driverMainScreen;
		this.items=items;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {

		Command c=(Command)items.get(position);
		try {
			this.screen.handleMenuCommand(c.code);
		} catch (Exception e) {
			CameraHelper.showErrorToast(BaseApplication.appName, "Ошибка при обработке команды главного представления", e);
		}
	}

}
