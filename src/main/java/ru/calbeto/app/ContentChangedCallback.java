/*
 * Action that forwards perform to onContentChanged on the activity given at construction.
 */
package ru.calbeto.app;

final class ContentChangedCallback extends Action
{
	private AppActivity activity;
	
	ContentChangedCallback(AppActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void perform()
	{
		activity.onContentChanged();
	}
}
