/*
 * Opens the folder picker of its OptionsActivity_Signals screen when the preference is clicked;
 * any error is reported instead of thrown.
 */
package ru.calbeto.taxi.driver.app;

import android.preference.Preference;

import ru.calbeto.support.CameraHelper;

final class DefaultPathClickListener implements Preference.OnPreferenceClickListener {

	private OptionsActivity_Signals signals;
	
	DefaultPathClickListener(OptionsActivity_Signals signals) {
		this.signals = signals;
	}
	
	@Override
	public final boolean onPreferenceClick(Preference preference) {
		try {
			signals.openFolderPicker();
		} catch (Exception e) {
			CameraHelper.reportError("Ошибка при редактировании пути по-умолчанию к звуковым файлам", e);
		}
		// Returning false tells the preference the click was not handled here.
		return false;
	}

}
