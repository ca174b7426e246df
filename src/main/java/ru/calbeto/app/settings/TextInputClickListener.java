/*
 * Positive-button handler of the text input dialog. It saves the field's text into the TextOption
 * and refreshes the settings list so the new summary shows.
 */
package ru.calbeto.app.settings;

import android.content.DialogInterface;
import android.widget.EditText;

final class TextInputClickListener
	implements android.content.DialogInterface.OnClickListener
{
	private SettingsPage owner;
	private final Option option;
	private final EditText input;

	TextInputClickListener(SettingsPage _owner, Option _option, EditText _input)
	{
		this.owner = _owner;
		this.option = _option;
		this.input = _input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// SettingsPage builds this listener only for type 1 rows, so the cast to TextOption holds.
		TextOption textOption = (TextOption) this.option;
		textOption.setValue(this.input.getText().toString());
		this.owner.refreshList();
	}
}
