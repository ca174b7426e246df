package ru.calbeto.app.settings;

public class ButtonOption
	extends Option
{
	private String summary;
	ActionListener callback;
	
	public ButtonOption(
		String text, 
		String summary, 
		int resource, 
		int background,
		int done,
		ActionListener callback)
	{
		// Type 5 with an empty key, so nothing is stored. resource, background and done become the
		// layout and text ids.
		super(
			5, 
			text, 
			"", 
			resource, 
			background,
			done);

		this.summary = summary;
		this.callback = callback;
	}
	
	@Override
	public final String getSummary()
	{
		return this.summary;
	}
}
