/*
 * Action that redraws a CounterListAdapter by calling notifyDataSetChanged, logging any exception
 * through CameraHelper instead of throwing it.
 */
package ru.calbeto.app.adapter;

import ru.calbeto.app.Action;
import ru.calbeto.support.CameraHelper;

final class AdapterRefreshCallback extends Action {
	private CounterListAdapter adapter;

	AdapterRefreshCallback(CounterListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void perform() {
		try {
			adapter.notifyDataSetChanged();
		}
		catch (Exception e) {
			CameraHelper.logError("Ошибка в процессе обновления счётчиков (notifyDataSetChanged)", e);
		}
	}
}
