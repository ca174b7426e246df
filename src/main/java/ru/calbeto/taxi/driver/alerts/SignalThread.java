/*
 * Flashes the screen by stepping the theme through app.mapCode every 2 s, then restores the
 * starting theme.
 */
package ru.calbeto.taxi.driver.alerts;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.taxi.driver.app.states.IdleState;

final class SignalThread extends Thread {

	private SignalTask task;

	SignalThread(SignalTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		BaseApplication app = BaseApplication.getInstance();
		Controller controller = app.getService();
		int oldLevel = app.getThemeId();
		int newLevel = oldLevel;
		try {
			try {
		  		// The loop stops early when clearSignals clears SignalTask.started or the
		  		// controller is idle. A repeatCount of 3 gives up to 3 theme changes over about 6
		  		// s. An interrupt only cuts one sleep short.
		  		for (int count = 0; count < task.repeatCount; count++) {
					if (!SignalTask.started)
						break;
		  			if (controller.getState() instanceof IdleState)
		  				break;
		  			newLevel = app.mapCode(newLevel);
		  			controller.applyTheme(newLevel);
		  			try {
		  				sleep(2000);
		  			} catch (InterruptedException ignored) {}
			  	}
			} finally {
				// Runs even after an error, so the original theme always returns.
				controller.applyTheme(oldLevel);
			}
		} catch (Exception e) {
			CameraHelper.reportError("Ошибка при изменении подсветки экрана", e);
		} finally {
			task.cancel();
		}
	}
	
}
