/*
 * Applies or selects the app theme from settings: a state change reads preference 85 and applies
 * the day or night style, and a choice looks up the picked id in app.themeIds and passes it to
 * selectTheme.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.controller.CallbackState;
import ru.calbeto.app.controller.StateListener;
import ru.calbeto.taxi.driver.R;

final class ThemeListener implements StateListener {

	private  TaxiDriverApplication app;

	ThemeListener(TaxiDriverApplication taxiDriverApplication) {
		app=taxiDriverApplication;
	}


	@Override
	public final void onStateChanged(CallbackState option) {

		int themeId=-2;
		
		try{
			// A missing preference gives "-2" and an unparsable one keeps -2.
			themeId=Integer.valueOf(BaseApplication.getInstance().getPreferences().getString(85, "-2"));
		}catch(NumberFormatException nu){}

		// Only -1 selects the day style; -2 and any other number select night.
		int theme=themeId==-1?R.style.AppTheme_Day:R.style.AppTheme_Night;

		// Применяем тему из опций
		TaxiDriverApplication.releaseItem(app.createComponent());
		TaxiDriverApplication.appService.getServiceClient().applyTheme(theme);
		
	}

	@Override
	public final void onStateItems(CallbackState option, Vector items) {

	}

	@Override
	public final boolean onStateChoice(CallbackState option, int value) {

		// A negative choice is ignored. An unparsable entry in themeIds leaves -2. The method
		// always returns false.
		if(value>=0){
			int themeId=-2;
			try{
				// The choice indexes app.themeIds, so an entry "-1" gives -1.
				themeId=Integer.valueOf((String)app.themeIds.get(value));
			}catch(NumberFormatException nu){}
			
			TaxiDriverApplication.releaseItem(app.createComponent());
			TaxiDriverApplication.appService.getServiceClient().selectTheme(themeId);
		}
		
		return false;
	}

}
