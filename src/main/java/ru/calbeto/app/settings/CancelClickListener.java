/*
 * Negative-button handler for the text input dialog; cancelling closes the dialog without saving
 * the entered text.
 */
package ru.calbeto.app.settings;

import android.content.DialogInterface;

final class CancelClickListener
	implements android.content.DialogInterface.OnClickListener
{
	CancelClickListener(SettingsPage _owner)
	{
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
