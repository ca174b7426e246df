/*
 * A one-shot watchdog that the controller schedules 60 seconds after the latest update part. If it
 * runs, no part came in time, so it puts a timeout message on the owner's label.
 */
package ru.calbeto.taxi.driver.update;

import java.util.Timer;
import java.util.TimerTask;

import ru.calbeto.support.CameraHelper;

final class UpdateTimeoutTask extends TimerTask{
private UpdateController controller;	
private Timer timer;
	UpdateTimeoutTask(UpdateController controller, Timer timer) {
		this.controller = controller;
		// The timer is kept so the task can cancel the same timer that ran it.
		this.timer = timer;
	}

	@Override
	public final void run() {
		try {
			this.controller.owner.setLabel("Ошибка обновления - сервер не отвечает.");
		} catch (Exception exception) {
			CameraHelper.reportError("Ошибка при работе мониторинга обновления", exception);
		} finally {
			// The watchdog fires once; its timer's thread ends with it.
			this.timer.cancel();
		}

	}
}
