/*
 * Handles the start button of the update prompt: the controller removes the prompt and lets the
 * owner begin the update. Any error is reported rather than thrown into the view.
 */
package ru.calbeto.taxi.driver.update;

import android.view.View;

import ru.calbeto.support.CameraHelper;

final class UpdateStartListener implements View.OnClickListener {
   private UpdateController controller;
	
	UpdateStartListener(UpdateController controller) {
		this.controller = controller;
	}

	@Override
	public final void onClick(View view) {
		try {
			this.controller.startUpdate();
		} catch (Exception exception) {
			CameraHelper.reportError("Ошибка при запуске обновления", exception);
		}

	}
}
