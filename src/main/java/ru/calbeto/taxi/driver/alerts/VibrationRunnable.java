/*
 * Runs once per startSignal call on its own thread. It vibrates, then schedules screen flashing,
 * and a separate setting switches each on.
 */
package ru.calbeto.taxi.driver.alerts;

import ru.calbeto.app.AppSettings;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.support.Logger;
import ru.calbeto.taxi.driver.app.TaxiDriverApplication;

final class VibrationRunnable implements Runnable {

	private final int signalType;

	VibrationRunnable(SignalManager manager, int signal) {
		signalType = signal;
	}
	
	@Override
	public final void run() {
		try {
			AppSettings settings = BaseApplication.getInstance().getPreferences();
			// Signals 5 and 6 skip vibration while the map is enabled; setting 83 is passed to
			// vibrate.
			if (settings.getBoolean(135) && !((signalType == 5 || signalType == 6) && ((TaxiDriverApplication) BaseApplication.getInstance()).isMapEnabled())) {
				BaseApplication.getInstance().vibrate(settings.getInt(83));
			}
			if (settings.getBoolean(136)) {
				SignalTask signalTask = new SignalTask(settings.getInt(84));
				// A delay of 0 runs the task once, as soon as the shared timer thread is free.
				SignalManager.getTimer().schedule(signalTask, 0);
			}
		} catch (Exception e) {
			Logger.logError("Ошибка в процессе вибрации/мигания", e);
		}
	}

}
