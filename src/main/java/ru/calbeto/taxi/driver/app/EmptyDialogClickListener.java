package ru.calbeto.taxi.driver.app;

import android.content.DialogInterface;

/**
 * Button listener with no action. The constructor argument is ignored.
 */
final class EmptyDialogClickListener implements android.content.DialogInterface.OnClickListener {

	EmptyDialogClickListener(OptionsActivity_Signals signals) {
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// В этом классе не требуется никакой обработки
	}
	
}
