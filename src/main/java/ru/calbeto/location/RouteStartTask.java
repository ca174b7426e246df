/*
 * Second stage of a delayed activity launch. DelayedRouteTask posts it through runOnScreen, and
 * perform starts the intent's activity through BaseApplication.
 */
package ru.calbeto.location;

import android.content.Intent;

import ru.calbeto.app.Action;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.support.CameraHelper;

final class RouteStartTask extends Action
{
	private final Intent intent;
	private final String description;

	/**
	 * The DelayedRouteTask argument is not stored.
	 */
	RouteStartTask(DelayedRouteTask action, Intent intent, String description)
	{
		this.intent = intent;
		this.description = description;
	}

	@Override
	public final void perform()
	{
		try
		{
			// setFlags replaces every flag already on the intent, including the NEW_TASK that
			// MapLauncher added, with NEW_TASK alone.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			BaseApplication.getInstance().startActivity(intent);
		}
		catch (Exception e)
		{
			// The " (2)" suffix separates a launch failure from a delay-stage report.
			CameraHelper.reportError(this.description + " (2)", e);
		}
	}
}
