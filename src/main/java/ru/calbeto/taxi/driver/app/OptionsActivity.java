/*
 * A settings screen that gives the day and night theme lists their labels and stored values from
 * two prebuilt lists, and switches the application theme when the day-theme option changes. A
 * preference change goes to the base class first. Then, only while automatic theming is off, the
 * stored day-theme value is read back, mapped to a style, set for activities and the application,
 * and passed to the running service so it redraws. Any exception along that path is reported
 * instead of thrown.
 */
package ru.calbeto.taxi.driver.app;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.ListPreference;

import java.util.Vector;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.R;

public class OptionsActivity extends ru.calbeto.app.ResetPreferenceActivity
{
	/**
	 * Both lists are built with the activity, so they exist before any list preference is
	 * initialised.
	 */
	private Vector entryValues = new SpecialValuesList(this);
	private Vector entries = new ThemeLabelList(this);

	@Override
	protected final void onListPreferenceInit(ListPreference list_pref) {
		if(list_pref.hasKey() &&
		   (list_pref.getKey().equalsIgnoreCase(getString(R.string.option_key__theme_day)) ||
		    list_pref.getKey().equalsIgnoreCase(getString(R.string.option_key__theme_night)))
			) {
			// Shown labels come from ThemeLabelList and stored values from SpecialValuesList;
			// only the day and night theme lists get them, before the base init runs.
			list_pref.setEntries((CharSequence[])entries.toArray(new String[0]));
			list_pref.setEntryValues((CharSequence[])entryValues.toArray(new String[0]));
		}
		super.onListPreferenceInit(list_pref);
	}
	
	@Override
	protected final int getPreferencesResId(){ return R.xml.preference; }

	@Override
	protected final String getRequiredValue()
	{
		return getString(R.string.reset_item_key);
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme t, int resid, boolean first)
	{
		super.onApplyThemeResource(t, resid, first);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, final String key)
	{
		try
		{
			super.onSharedPreferenceChanged(prefs, key);

			final TaxiDriverApplication app = (TaxiDriverApplication)BaseApplication.getInstance();
			// Theme changes are applied only while autoTheme is off; otherwise the stored value
			// changes but the theme stays.
			if(!app.autoTheme) {
				// Only the day-theme key switches the theme here; a change to the night-theme key
				// is stored without applying a theme.
				if(key.equalsIgnoreCase(getString(R.string.option_key__theme_day))) {
					String val=BaseApplication.getInstance().getPreferences().getStringByKey(getString(R.string.option_key__theme_day), "-1");
					if(!TextFormat.isNullOrEmpty(val)) {
						// A non-numeric stored value throws here and ends in the error report
						// below.
						int ival=Integer.parseInt(val);
						// Only -1 selects the day style; any other number, for example 0 or 2,
						// selects the night style.
						int theme=(ival==-1
							   ? ru.calbeto.taxi.driver.R.style.AppTheme_Day
							   : ru.calbeto.taxi.driver.R.style.AppTheme_Night);
						AppActivity.setCurrentTheme(theme);
						BaseApplication.getInstance().setTheme(theme);
						ru.calbeto.app.data.Controller service=BaseApplication.getInstance().getService();
						// With no running service the theme is still set, but nothing is asked to
						// redraw.
						if(service!=null) service.updatePresentation();
					}
				}
			}
		}catch(Exception e) {
			CameraHelper.reportError("Ошибка при изменении настроек приложения",e);
		}
	}
}
