package ru.calbeto.app.settings;

/**
 * Пункт, открывающий вложенный список настроек.
 */
public final class GroupOption
	extends Option
{
	private String text2;
	public GroupOption(
		String key,
		String text,
		int icon, 
		int checked, 
		int primary, 
		Option ... children)
	{
		// The key argument becomes the row title and an empty key is stored; text is shown as the
		// summary.
		super(0, 
			  key, 
			  "",
			  icon, 
			  checked, 
			  0, 
			  children);

		this.text2 = text;
	}
	
	@Override
	public final String getSummary()
	{
		return this.text2;
	}
}
