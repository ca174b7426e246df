/*
 * Action that returns a CounterView to a counter's zero state: it resets the view, shows the state
 * for the counter's active flag, then invalidates. Exceptions are reported to CameraHelper and
 * never reach the caller.
 */
package ru.calbeto.app.views;

import ru.calbeto.app.Action;
import ru.calbeto.app.TimeCounter;
import ru.calbeto.support.CameraHelper;

final class CounterZeroStateTask extends Action
{
	private CounterView view;
	private final TimeCounter counter;

	CounterZeroStateTask(CounterView view, TimeCounter counter)
	{
		super();
		this.view = view;
		this.counter = counter;
	}

	@Override
	public final void perform()
	{
		try
		{
			// The three calls share one try, so a failure in resetState skips showState and
			// invalidate.
			this.view.resetState(counter);
			this.view.showState(counter.getActiveFlag(), counter);
			this.view.invalidate();
		}
		catch (Exception e) { CameraHelper.reportError("Ошибка при обработке нулевого состояния счётчика", e); }
	}
}
