/*
 * Extras table that maps command code 50 to a caption from ResourceStore; RequestFormScreen uses
 * it.
 */
package ru.calbeto.app.controller;

import java.util.Hashtable;

import ru.calbeto.taxi.driver.resource.ResourceStore;

final class DefaultOptions extends Hashtable {


    DefaultOptions() {
        super();
        /* Команда с кодом 50 */
        this.put(Integer.valueOf(50),
                ResourceStore.getString((short) 193));
    }
}
