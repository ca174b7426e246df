/*
 * Vector holding one ListItem with an empty key and the given text.
 */
package ru.calbeto.app.controller;

import java.util.Vector;

final class TextItems extends Vector {

    TextItems(String text) {
        this.add(new ListItem("", text));
    }
}
