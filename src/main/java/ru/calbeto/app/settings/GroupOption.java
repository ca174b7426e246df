package ru.calbeto.app.settings;

/**
 * Пункт, открывающий вложенный список настроек.
 */
public final class GroupOption
	extends Option
{
	private String summary;
	public GroupOption(
		String text,
		String summary,
		int layoutRes, 
		int primaryTextId, 
		int secondaryTextId, 
		Option ... children)
	{
		// An empty key is stored, and secondaryTextId is not used.
		super(0, 
			  text, 
			  "",
			  layoutRes, 
			  primaryTextId, 
			  0, 
			  children);

		this.summary = summary;
	}
	
	@Override
	public final String getSummary()
	{
		return this.summary;
	}
}
