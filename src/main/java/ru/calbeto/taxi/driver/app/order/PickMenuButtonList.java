/*
 * Vector preloaded with a single Integer menu code, the same content that RemoveMenuButtonList
 * holds.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

final class PickMenuButtonList extends Vector {
    PickMenuButtonList(OrderController orderDetailsController) {
        // Holds one Integer code, 7; the controller argument is not kept.
        add(Integer.valueOf(7));
    }
}
