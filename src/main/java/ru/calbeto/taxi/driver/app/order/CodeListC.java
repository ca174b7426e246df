package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

final class CodeListC extends Vector {
    CodeListC(OrderController orderDetailsController) {
        // Same single code as CodeListA, one Integer 7, controller not kept.
        add(Integer.valueOf(7));
    }
}
