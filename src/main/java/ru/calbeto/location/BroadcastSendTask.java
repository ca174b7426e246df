/*
 * Second stage of a delayed broadcast. DelayedBroadcastTask waits, then posts this task through
 * the Controller's runOnScreen, and perform sends the intent as a broadcast.
 */
package ru.calbeto.location;

import android.content.Intent;

import ru.calbeto.app.Action;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.support.CameraHelper;

final class BroadcastSendTask extends Action
{
	private final Intent intent;
	private final String description;

	/**
	 * The DelayedBroadcastTask argument is not stored.
	 */
	BroadcastSendTask(DelayedBroadcastTask action, Intent intent, String description)
	{
		this.intent = intent;
		this.description = description;
	}

	@Override
	public final void perform()
	{
		try
		{
			// setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK alone.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			BaseApplication.getInstance().sendBroadcast(intent);
		}
		catch (Exception e)
		{
			// The " (2*)" suffix separates a send failure from a delay-stage failure.
			CameraHelper.reportError(this.description + " (2*)", e);
		}
	}
}
