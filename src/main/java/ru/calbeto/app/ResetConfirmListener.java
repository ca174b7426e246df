/*
 * Acts as the positive-button handler of the reset confirmation: it calls resetSettings, which
 * restores default preferences and shows a toast.
 */
package ru.calbeto.app;

import android.content.DialogInterface;

final class ResetConfirmListener implements DialogInterface.OnClickListener
{
	private ResetPreferenceActivity activity;
	ResetConfirmListener(ResetPreferenceActivity activity)
	{
		this.activity = activity;
	}

	
        public final void onClick(DialogInterface dialog, int id) {
        	activity.resetSettings();        	        
        }
        
}
