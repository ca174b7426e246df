package ru.calbeto.app.controller;

import java.util.Vector;

/**
 * Данные для представления <i>списка записей</i> по умолчанию.
 */
class DefaultItems  extends Vector {

    /**
     * Holds a single Integer 7 rather than a ListItem.
     */
    DefaultItems() {
        this.add(Integer.valueOf(7));
    }

    DefaultItems(String txt) {
        super();
        this.add(new ListItem("-", txt));
    }
}
