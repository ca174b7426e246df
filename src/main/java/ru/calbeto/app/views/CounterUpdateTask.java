package ru.calbeto.app.views;

import ru.calbeto.app.Action;
import ru.calbeto.support.CameraHelper;

/**
 * Wraps one updateCounter call with a counter's new value text. Exceptions are reported to
 * CameraHelper and never reach the caller.
 */
final class CounterUpdateTask extends Action
{
	private CounterView view;
	private final String value;

	CounterUpdateTask(CounterView view, String value)
	{
		super();
		this.view = view;
		this.value = value;
	}

	@Override
	public final void perform()
	{
		try
		{
			this.view.updateCounter(this.value);
		}
		catch (Exception e) { CameraHelper.reportError("Ошибка при обновлении счётчика", e); }
	}
}
