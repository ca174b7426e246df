/*
 * An empty list; the constructor ignores its controller argument entirely.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

final class BufferList extends Vector {
    BufferList(OrderController orderDetailsController) {
    }
}
