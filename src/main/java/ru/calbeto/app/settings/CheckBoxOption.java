/*
 * A settings row whose on/off state is a boolean preference under its key, shown through a fixed
 * checkbox layout.
 */
package ru.calbeto.app.settings;

import android.widget.CheckBox;

import ru.calbeto.taxi.driver.R;

/**
 * Класс для настроек типа чекбоксов.
 */
public final class CheckBoxOption
	extends Option
{
	public CheckBox checkBox;
	private int checkBoxId = R.id.id_one_option_check_box;
	
	public CheckBoxOption(
		String text, String key, 
		int layoutRes, int primaryTextId, int secondaryTextId, int checkBoxId)
	{
		// The layout and view ids come from fixed resources rather than from the constructor
		// arguments.
		super(3, 
			  text, 
			  key, 
			  R.layout.one_option_check,
			  R.id.id_one_option_check_name,
			  R.id.id_one_option_check_description
			  );
	}
	
	@Override
	public final String getSummary()
	{
		return "";
	}
	
	public final boolean isChecked()
	{
		// A missing key reads as false, so a new checkbox starts unchecked.
		return this.settings.getBooleanByKey(this.key, false);
	}
	
	public final void setChecked(boolean value)
	{
		this.settings.setBooleanByKey(this.key, value);
	}
	
	public final int getCheckBoxId()
	{
		return this.checkBoxId;
	}
}
