/*
 * Posted by AppActivity.onResume so that the resume work runs after onResume returns. When no
 * service is known, it marks the activity APP_STARTING and binds. Either way it tells the service
 * about the resume with startService, using activityOnResumeEx when the activity's intent carries
 * startFromActivity and activityOnResume otherwise. Failures are only logged.
 */
package ru.calbeto.app;

import android.content.Intent;
import android.util.Log;

final class ResumeRunnable implements Runnable {

	private AppActivity activity;

	ResumeRunnable(AppActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			try	{
				synchronized (activity.state) {
					if (AppActivity.service == null) {
						activity.state = AppState.APP_STARTING;
						activity.bindService(new Intent(activity, activity.getServiceClass()), activity, 0);
						if (AppActivity.service != null) {
							AppActivity.service.setServiceClient(activity);
						}
					}
					Intent resumeIntent = new Intent(activity, activity.getServiceClass());
					Intent intent = activity.getIntent();
					if (intent != null && intent.hasExtra("startFromActivity")) {
						resumeIntent.putExtra("activityOnResumeEx", true);
					} else {
						resumeIntent.putExtra("activityOnResume", true);
					}
					activity.startService(resumeIntent);
				}
			} catch (Exception e) {
				Log.e(activity.getAppTag(), "Ошибка в методе AppActivity.resume()" + e.getMessage());
			}
		} catch (Throwable e) {
			Log.e(activity.getAppTag(), e.getMessage());
			Log.e(activity.getAppTag(), "Ошибка в методе onResume()");
		}
	}
}
