/*
 * List of two display strings fetched from ResourceStore in the constructor. They are looked up
 * once there, not on each read.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * Two labels from the resource store, in this fixed order.
 */
final class ThemeLabelList extends Vector {

	ThemeLabelList(OptionsActivity outer) {
		add(ResourceStore.getString((short) 0x0036));
		add(ResourceStore.getString((short) 0x0037));
	}
	
}
