/*
 * Vector pre-filled with the strings "-1" and "0", in that order.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

final class SignalValuesList extends Vector {

	SignalValuesList(OptionsActivity_Signals outer) {
		add("-1");
		add("0");
	}
	
}
