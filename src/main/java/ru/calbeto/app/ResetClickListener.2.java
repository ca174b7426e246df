package ru.calbeto.app;

import android.preference.Preference;

final class ResetClickListener  implements Preference.OnPreferenceClickListener
{
	private ResetPreferenceActivity activity;
	
	ResetClickListener(ResetPreferenceActivity activity)
	{
		this.activity = activity;
	}

	public final boolean onPreferenceClick(Preference p)
	{
		// The id must match the case in onCreateDialog. Returning false leaves the click not
		// marked as handled.
		activity.showDialog(1);
		return false;
	}
	
        
};
