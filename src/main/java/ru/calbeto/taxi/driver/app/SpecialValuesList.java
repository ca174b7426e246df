/*
 * Vector pre-filled with the strings "-1" and "-2", built from int values.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

final class SpecialValuesList extends Vector {

	SpecialValuesList(OptionsActivity outer) {
		add(String.valueOf(-1));
		add(String.valueOf(-2));
	}
	
}
