package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

final class CodeListD extends Vector {
    CodeListD(OrderController orderDetailsController) {
        // Same single code as CodeListB, one Integer 10, controller not kept.
        add(Integer.valueOf(10));
    }
}
