/*
 * A list holding one item built from an empty string and the controller's note.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

import ru.calbeto.app.controller.ListItem;

final class MessageList extends Vector {
    MessageList(OrderController orderDetailsController) {
        add(new ListItem("", orderDetailsController.note));
    }
}
