/*
 * Runs on its own thread to acknowledge an alarm signal from the server. With vibrate set, it
 * shows notification 2 and vibrates, and when setting 136 is on it also schedules a signal task on
 * the shared signal timer to run at once. Otherwise it shows notification 0. Any exception is
 * logged and the thread simply ends.
 */
package ru.calbeto.taxi.driver.update;

import ru.calbeto.app.AppSettings;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.support.Logger;
import ru.calbeto.taxi.driver.alerts.SignalManager;
import ru.calbeto.taxi.driver.alerts.SignalTask;

final class AlarmVibrator implements Runnable {
	private UpdateController controller;
	private final boolean vibrate ;
	
	AlarmVibrator(UpdateController controller, boolean vibrate) {
		this.controller = controller;
		this.vibrate = vibrate;
	}

	@Override
	public final void run() {
		try {
			if (this.vibrate) {
				this.controller.owner.showNotification(2);
				AppSettings prefs = BaseApplication.getInstance().getPreferences();
				BaseApplication.getInstance().vibrate(2);
				if (prefs.getBoolean(136)) {
					SignalTask task = new SignalTask(1);
					SignalManager.getTimer().schedule(task, 0L);
				}
			} else {
				this.controller.owner.showNotification(0);
			}
		} catch (Exception catched) {
			Logger.logError("Ошибка в процессе вибрации/мигания (подтверждение сигнала \"Тревога\")", catched);
		}
	}
}
