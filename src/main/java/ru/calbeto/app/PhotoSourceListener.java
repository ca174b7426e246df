package ru.calbeto.app;

import android.content.DialogInterface;

import ru.calbeto.support.CameraHelper;

final class PhotoSourceListener implements DialogInterface.OnClickListener {
	private ActivityImageWithComments owner;
	
	PhotoSourceListener(ActivityImageWithComments owner) {
		this.owner = owner;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// For choices other than the negative button the dialog is cancelled first; item 1 opens
		// the gallery, item 0 the camera.
		if (DialogInterface.BUTTON_NEGATIVE != which)
		{
			owner.dialog.cancel();
			
			// Если выбрали загрузку из галереи
			if (1 == which)
			{
				try
				{
					//Отображение галереи изображений
					CameraHelper.pickImage(owner.self, 65283);
				}
				catch (Exception e)
				{
					CameraHelper.reportError("Ошибка при получении изображения из галереи", e);
				}
			}
			else if (0 == which)
			{
				try
				{
					//Снимок с камеры
					CameraHelper.takePhoto(owner.self, 65282);
				}
				catch (Exception e)
				{
					CameraHelper.reportError("Ошибка при получении снимка камеры", e);
				}
			}
		}
		
	}

}
