package ru.calbeto.taxi.driver.update;

import java.util.TimerTask;

import ru.calbeto.support.CameraHelper;

final class UpdateTimeoutTask extends TimerTask{
private UpdateController controller;	
	UpdateTimeoutTask(UpdateController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		try {
			this.controller.owner.setLabel("Ошибка обновления - сервер не отвечает.");
		} catch (Exception exception) {
			CameraHelper.reportError("Ошибка при работе мониторинга обновления", exception);
		}

	}
}
