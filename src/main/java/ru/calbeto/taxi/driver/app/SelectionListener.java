/*
 * Receives the TaxiMeter; SaveClickListener calls it after stopping the meter.
 */
package ru.calbeto.taxi.driver.app;

public interface SelectionListener {

	public void onSelected(TaxiMeter meter);
	
}
