/*
 * Keeps each preference's summary showing its current value. initPreferences walks the whole
 * preference tree, recursing into groups, to set summaries, and then registers the activity for
 * change notifications, so subclasses call it after loading their preferences. onDestroy removes
 * that registration, and each change refreshes the summary of the changed key.
 */
package ru.calbeto.app;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.R;

public abstract class BasePreferenceActivity extends PreferenceActivity implements
				SharedPreferences.OnSharedPreferenceChangeListener {
                         
	private void updateSummary(Preference pref) {
		// A preference whose summary is set but empty is left untouched. A null preference passes
		// this test and matches neither branch below.
		if (pref != null && pref.getSummary() != null &&
				TextFormat.isNullOrEmpty(pref.getSummary().toString()))
			return;
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			// Shows the label of the chosen entry, or the placeholder text when nothing is chosen.
			pref.setSummary(listPref.getEntry() == null || TextFormat.isNullOrEmpty(""+listPref.getEntry())?
					getString(R.string.summary_empty_text):
						listPref.getEntry());
		} else if (pref instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) pref;
			pref.setSummary(TextFormat.isNullOrEmpty(editTextPref.getText())?
					getString(R.string.summary_empty_text):
					editTextPref.getText());
		}
	}


	protected final void initPreferences() {
		initPreferenceGroup(getPreferenceScreen());
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	
	protected void onListPreferenceInit(ListPreference pref)
	{
		
	}

	protected final void initPreferenceGroup(PreferenceGroup pg) {
		for (int i = 0; i < pg.getPreferenceCount(); i++) {
				Preference pref = pg.getPreference(i);
                  // The hook runs before updateSummary, so entries a subclass sets there are what
                  // the summary then shows.
                  if (pref instanceof ListPreference)
                	  onListPreferenceInit((ListPreference) pref);
				if (pref instanceof PreferenceGroup)
					initPreferenceGroup((PreferenceGroup) pref);
				else
					updateSummary(pref);

		}

	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		final Preference updatedPref = findPreference(key);

		updateSummary(updatedPref);

	}

}
