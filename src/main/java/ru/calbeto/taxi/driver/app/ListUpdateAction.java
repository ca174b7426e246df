/*
 * An action that passes its stored item vector to a sortable list view when performed. Any
 * exception from that update is reported rather than propagated.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.support.CameraHelper;

final class ListUpdateAction extends ru.calbeto.app.Action
{
	private final ru.calbeto.app.controller.SortableItemList listView;
	private final Vector items;

	ListUpdateAction(PhotoInspectionManager owner,
			 ru.calbeto.app.controller.SortableItemList listView,
			 Vector items)
	{
		this.listView=listView;
		this.items=items;
	}

	@Override
	public final void perform()
	{
		try
		{
			listView.applyItemUpdates(items);
		}
		catch(Exception e)
		{
			CameraHelper.reportError("Ошибка при обновлении списка",e);
		}
	}
}
