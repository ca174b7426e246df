/*
 * Closes the TaxiMeter's dialog on click, leaving the meter running and the order state untold.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;

final class OwnerClickListener implements View.OnClickListener {

	private TaxiMeter owner;
	
	OwnerClickListener(TaxiMeter owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(View v) {
		owner.dismissDialog();
	}

}
