/*
 * Vector preloaded with a single Integer hint code, the same content that RemoveMenuHintList
 * holds.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

final class PickMenuHintList extends Vector {
    PickMenuHintList(OrderController orderDetailsController) {
        // Holds one Integer code, 10; the controller argument is not kept.
        add(Integer.valueOf(10));
    }
}
