/*
 * First stage of a delayed broadcast, which MapLauncher creates for Progorod intents. perform
 * sleeps two seconds on whatever thread runs it, then hands a BroadcastSendTask to runOnScreen.
 */
package ru.calbeto.location;

import android.content.Intent;

import ru.calbeto.app.Action;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.CameraHelper;

final class DelayedBroadcastTask extends Action
{
	private final Controller mapHost;
	private final String description;
	private final Intent intent;

	DelayedBroadcastTask(Controller mapHost, String description, Intent intent)
	{
		this.mapHost = mapHost;
		this.description = description;
		this.intent = intent;
	}

	@Override
	public final void perform()
	{
		try
		{
			// An interrupted sleep throws and is reported below, so no broadcast is sent.
			Thread.sleep(2000);
			this.mapHost.runOnScreen(new BroadcastSendTask(this, this.intent, this.description));
		}
		catch (Exception e)
		{
			// Reported under the plain description, without the " (2*)" suffix that the send stage
			// adds.
			CameraHelper.reportError(this.description, e);
		}
	}
}
