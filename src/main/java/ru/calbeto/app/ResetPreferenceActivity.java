/*
 * Builds a preference screen with a reset option; the subclass supplies the preferences resource
 * and a required value. onCreate loads the resource and attaches a ResetClickListener to the reset
 * entry only when that value is non-empty and the entry exists. It then starts summary tracking.
 */
package ru.calbeto.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.R;

public abstract class ResetPreferenceActivity extends BasePreferenceActivity {

	protected abstract int getPreferencesResId();
	protected abstract String getRequiredValue ();
	
	protected final void resetSettings()
	{
        BaseApplication.getInstance().getPreferences().resetToDefaults();
		Toast thisToast = Toast.makeText(getApplicationContext(), "Сбросили настройки", Toast.LENGTH_LONG);
		thisToast.show();
	}
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		addPreferencesFromResource(getPreferencesResId());
		
		if (!TextFormat.isNullOrEmpty(getRequiredValue()))
		{
		 Preference resetPref = findPreference(getString(R.string.reset_item_key));
		 if (resetPref!=null)
		 {
			 resetPref.setOnPreferenceClickListener(new ResetClickListener(this));
			 
		 }
		}
		initPreferences();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialogBuilder;
		Dialog dialog;

		switch (id) {

		// Dialog 1 asks the user to confirm the reset. Its positive button reaches resetSettings
		// through ResetConfirmListener, while the negative button has no listener and only closes
		// the dialog.
		case 1:			
			dialogBuilder = new AlertDialog.Builder(this);

			dialogBuilder
					.setMessage(getString(R.string.ask_reset_options))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.yes), new ResetConfirmListener(this))
					.setNegativeButton(getString(R.string.no), null);
			dialog = dialogBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

}
