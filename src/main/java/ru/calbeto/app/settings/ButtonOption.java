/*
 * A settings row that shows a fixed text and summary and, when clicked in SettingsPage, runs its
 * ActionListener.
 */
package ru.calbeto.app.settings;

public class ButtonOption
	extends Option
{
	private String summary;
	/**
	 * Package-visible so SettingsPage can call it; when it is null, a click does nothing.
	 */
	ActionListener callback;
	
	public ButtonOption(
		String text, 
		String summary, 
		int layoutRes, 
		int primaryTextId,
		int secondaryTextId,
		ActionListener callback)
	{
		// Type 5 with an empty key, so nothing is stored.
		super(
			5, 
			text, 
			"", 
			layoutRes, 
			primaryTextId,
			secondaryTextId);

		this.summary = summary;
		this.callback = callback;
	}
	
	@Override
	public final String getSummary()
	{
		return this.summary;
	}
}
