/*
 * Handles the cancel button of the update prompt: the controller removes the prompt and resets the
 * owner. Any error is reported rather than thrown into the view.
 */
package ru.calbeto.taxi.driver.update;

import android.view.View;

import ru.calbeto.support.CameraHelper;

final class UpdateCancelListener implements View.OnClickListener {
   private UpdateController controller;

	UpdateCancelListener(UpdateController controller) {
		this.controller = controller;
	}

	@Override
	public final void onClick(View view) {
		try {
			this.controller.cancelUpdate();
		} catch (Exception exception) {
			CameraHelper.reportError("Ошибка при отмене обновления", exception);
		}

	}
}
