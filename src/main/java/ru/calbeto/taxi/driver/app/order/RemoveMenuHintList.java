/*
 * Vector preloaded with a single Integer hint code, matching PickMenuHintList.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

final class RemoveMenuHintList extends Vector {
    RemoveMenuHintList(OrderController orderDetailsController) {
        // Same single code as PickMenuHintList, one Integer 10, controller not kept.
        add(Integer.valueOf(10));
    }
}
