/*
 * Vector preloaded with a single Integer menu code, matching PickMenuButtonList.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

final class RemoveMenuButtonList extends Vector {
    RemoveMenuButtonList(OrderController orderDetailsController) {
        // Same single code as PickMenuButtonList, one Integer 7, controller not kept.
        add(Integer.valueOf(7));
    }
}
