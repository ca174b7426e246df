/*
 * Two option labels read from ResourceStore entries 34 and 35, in that order.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.taxi.driver.resource.ResourceStore;

final class OptionLabelList extends Vector {

	OptionLabelList(TaxiDriverApplication app) {
		this.add(ResourceStore.getString((short)34));
		this.add(ResourceStore.getString((short)35));
	}
	
}
