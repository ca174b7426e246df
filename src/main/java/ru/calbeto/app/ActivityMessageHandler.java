/*
 * Handles messages that AppActivity posts to it, on the looper of the thread that created it. A
 * message carrying an Action in obj has the action performed. Otherwise arg1 picks the step: 0
 * counts a connection attempt behind progress dialog 1, 2 resets the count and hides that dialog,
 * 5 relaunches the active activity, 8 opens question dialog 3, and other codes call onAppReady.
 * Any exception or error ends as an error toast.
 */
package ru.calbeto.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;

final class ActivityMessageHandler extends Handler {
	
	private AppActivity activity;
	
	ActivityMessageHandler(AppActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(Message message) {
		try	{
			if (message.obj != null && message.obj instanceof Action) {
				((Action) message.obj).perform();
			} else {				
				switch (message.arg1) {
				case 0:
					if (activity.connectAttempts == 0) {
						activity.showDialog(1);
					}
					// At Integer.MAX_VALUE the count wraps to 0 before the increment, giving 1.
					// The check above has already run, so the wrap does not show the dialog again.
					if (activity.connectAttempts == Integer.MAX_VALUE) {
						activity.connectAttempts = 0;
					}
					activity.connectAttempts++;
					BuildFlags.isEnabled();
					activity.progressDialog.setMessage(String.format("Подключаемся: %d", activity.connectAttempts));
					break;
				case 1:
					break;
				case 2:
					activity.connectAttempts = 0;
					try	{
						// Dismissing throws IllegalArgumentException when dialog 1 was never
						// shown. That case is only logged.
						activity.dismissDialog(1);
					} catch (IllegalArgumentException e) {
						Logger.logError("Не смогли скрыть окно. Скорее всего его и не показывали.", e);
					}
					break;
				case 5:
					// Повторный запуск активной активности поверх стека
					Intent intent = new Intent(activity.getApplicationContext(), activity.activeActivity.getClass());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					break;
				case 8:
					Bundle data = new Bundle();
					data.putCharSequence("msg", message.getData().getString("msg"));
					data.putInt("id_query", message.getData().getInt("id_query"));
					data.putCharSequence("caption", message.getData().getString("caption"));
					activity.showDialog(3, data);
					break;
				default:
					AppActivity.onAppReady();
				}	
			}
		} catch (Exception e) {
			CameraHelper.showErrorToast(activity.getAppTag(), "Ошибка при обработке события: " + e.getMessage(), e);
		} catch (Throwable e2) {
			CameraHelper.showErrorToast(activity.getAppTag(), "Ошибка при обработке события: " + e2.getMessage(), e2);
		}
	}
}
