package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

import ru.calbeto.app.controller.ListItem;
import ru.calbeto.taxi.driver.resource.ResourceStore;

final class WarningList extends Vector {
    WarningList(OrderController orderDetailsController) {
        // Starts with one item: an empty key and resource string 106.
        add(new ListItem("", ResourceStore.getString((short) 106)));
    }
}
