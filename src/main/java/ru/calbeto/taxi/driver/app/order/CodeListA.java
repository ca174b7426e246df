package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

final class CodeListA extends Vector {
    CodeListA(OrderController orderDetailsController) {
        // Holds one Integer code, 7; the controller argument is not kept.
        add(Integer.valueOf(7));
    }
}
