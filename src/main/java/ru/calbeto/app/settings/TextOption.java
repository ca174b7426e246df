/*
 * A settings row whose value is a string preference under its key, edited through a dialog in
 * SettingsPage.
 */
package ru.calbeto.app.settings;

/**
 * Элемент списка настроек,
 * отображающий введенный пользователем текст.
 */
public class TextOption
	extends Option
{
	/**
	 * When set, the summary shows *** and the input dialog masks the typed text.
	 */
	boolean password;
	
	public TextOption(
		String text, String key, 
		int layoutRes, int primaryTextId, int secondaryTextId)
	{
		super(1, 
			  text, 
			  key, 
			  layoutRes, 
			  primaryTextId, 
			  secondaryTextId);
	}
	
	@Override
	public final String getSummary()
	{
		String result = 
			this.password ? "***" : this.getValue();
		
		return result;
	}
	
	public final void setValue(String value)
	{
		this.settings.setStringByKey(this.key, value);
	}
	
	public final void setPassword(boolean value)
	{
		this.password = value;
	}
	
	public final String getValue()
	{
		// - is the default passed for when no value is stored under the key.
		return this.settings.getStringByKey(this.key, "-");
	}
}
