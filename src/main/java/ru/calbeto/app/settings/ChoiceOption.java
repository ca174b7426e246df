/*
 * A settings row for a pick-one list, built from two lists paired by index. options holds the
 * strings stored in preferences, and values holds the matching strings shown to the user.
 * SettingsPage shows values for picking and stores the option at the chosen index, while
 * getSelectedValue maps the stored string back to its label.
 */
package ru.calbeto.app.settings;

import java.util.Vector;

import ru.calbeto.app.controller.CloseListener;
import ru.calbeto.app.controller.StateListener;
import ru.calbeto.support.misc.TextFormat;

/**
 * Список выбора.
 * Элемент списка настроек,
 * отображающий выбранный пользователем вариант 
 * из выпадающего списка.
 */
public class ChoiceOption
	extends Option
	implements CloseListener
{
	/**
	 * Stored strings. The entry of values at the same index is what the user sees, so values must
	 * be at least as long as options.
	 */
	Vector options;
	Vector values;
	StateListener listener;
	private ChoiceChangeListener changeListener;

	public ChoiceOption(
		String text, String key, 
		int layoutRes, int primaryTextId, int secondaryTextId, Vector options)
	{
		// With one list, the stored and shown strings are the same.
		this(text, key, layoutRes, primaryTextId, secondaryTextId, options, options);
	}
	
	public ChoiceOption(
		String text, String key, 
		int layoutRes, int primaryTextId, int secondaryTextId, 
		Vector options, Vector values)
	{
		super(
			2, 
			text, 
			key, 
			layoutRes, 
			primaryTextId, 
			secondaryTextId);
		
		this.options = options;
		this.values = values;
	}

	@Override
	public final String getSummary()
	{
		String result = "";
		
		// With an empty title, getText shows the selection as the title, so the selection does not
		// also appear as the summary.
		if (!TextFormat.isNullOrEmpty(this.text))
			result = this.getSelectedValue();
		
		return result;
	}
	
	public final String getSelectedValue()
	{
		String result = "";

		if (this.options != null && 
				this.values != null &&
				this.options.size() != 0 && 
				this.values.size() != 0)
		{
			String optionValue = this.settings.getStringByKey(this.key, "");
			
			if (TextFormat.isNullOrEmpty(optionValue))
				result = "";
			else
			{
				// Example: options [a, b], values [One, Two] and stored b give index 1 and the
				// text Two. A stored string that is not in options gives empty text.
				int index = this.options.indexOf(optionValue);

				if (index == -1)
					result = "";
				else
				{
					result = (String) this.values.get(index);
				}
			}
		}

		return result;
	}
	
	public final void setValue(String value)
	{
		this.settings.setStringByKey(this.key, value);
	}
	
	public final void setChangeListener(ChoiceChangeListener listener)
	{
		this.changeListener = listener;
	}
	
	public final void setListener(StateListener l)
	{
		this.listener = l;
	}
	
	@Override
	public final String getText()
	{
		String result = super.getText();
		
		if (TextFormat.isNullOrEmpty(this.text))
			result = this.getSelectedValue();
		
		return result;
	}
	
	@Override
	public final void onClose()
	{
		if (this.changeListener != null)
			this.changeListener.onChanged();
	}
}
