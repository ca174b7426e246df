package ru.calbeto.app.views;

import ru.calbeto.app.Action;
import ru.calbeto.support.CameraHelper;

/**
 * Wraps one updateCounter call for a fixed counter id. Exceptions are reported to CameraHelper and
 * never reach the caller.
 */
final class CounterUpdateTask extends Action
{
	private CounterView view;
	private final String counterId;

	CounterUpdateTask(CounterView view, String counterId)
	{
		super();
		this.view = view;
		this.counterId = counterId;
	}

	@Override
	public final void perform()
	{
		try
		{
			this.view.updateCounter(this.counterId);
		}
		catch (Exception e) { CameraHelper.reportError("Ошибка при обновлении счётчика", e); }
	}
}
