/*
 * List item with empty key and text, position 0, holding a width and height.
 */
package ru.calbeto.app.controller;

public final class SpacerItem extends ListItem {

    int width;
    int height;

    public SpacerItem(int width, int height) {
        super("", "", 0);
        this.width = width;
        this.height = height;
    }
}
