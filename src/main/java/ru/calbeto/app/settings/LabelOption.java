/*
 * A plain text row with a fixed label layout and no key; SettingsPage does nothing when it is
 * clicked.
 */
package ru.calbeto.app.settings;

import ru.calbeto.taxi.driver.R;

/**
 * Надпись.
 */
public final class LabelOption
	extends Option
{
	private String summary;
	
	public LabelOption(
		String text,
		String description,
		int layoutRes, 
		int primaryTextId, 
		int secondaryTextId)
	{
		// No secondary view id is passed, so OptionAdapter never shows the description.
		super(4, 
			  text, 
			  "",
			  R.layout.one_option_label, 
			  R.id.id_one_option_label_name, 
			  0);

		this.summary = description;
	}
	
	@Override
	public final String getSummary()
	{
		return this.summary;
	}
}
