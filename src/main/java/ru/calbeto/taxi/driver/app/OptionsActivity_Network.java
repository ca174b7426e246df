/*
 * A network settings screen that loads its preferences from the network XML resource before
 * initialising them.
 */
package ru.calbeto.taxi.driver.app;

import android.os.Bundle;

import ru.calbeto.taxi.driver.R;

public class OptionsActivity_Network extends ru.calbeto.app.BasePreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_network);

		initPreferences();
	}
}
