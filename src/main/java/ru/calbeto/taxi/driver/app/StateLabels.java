/*
 * Hashtable of state labels that starts with one entry: the given code mapped to resource string
 * 151.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Hashtable;

import ru.calbeto.taxi.driver.resource.ResourceStore;

final class StateLabels extends Hashtable {
    StateLabels(TaxiMeter ownerMeter, Integer code) {
        this.put(code, ResourceStore.getString((short) 151));
    }
}
