package ru.calbeto.taxi.driver.app;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {

	private TaxiMeter owner;
	
	SaveClickListener(TaxiMeter owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onClick(View view) {
		// The meter is stopped before the order state is told, so the listener always sees a stopped
		// meter.
		owner.dismissDialog();
		owner.stop();		
		owner.orderState.onSelected(owner);
	}
	  	
}
