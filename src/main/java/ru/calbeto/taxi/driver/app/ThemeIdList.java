/*
 * Two theme id strings in fixed order: "-1" first, then "-2".
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

final class ThemeIdList extends Vector {

	ThemeIdList(TaxiDriverApplication app) {
		this.add("-1");
		this.add("-2");
	}
	
}
