/*
 * Vector pre-filled with two fixed label strings, in the order added.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

final class SignalLabelsList extends Vector {

    SignalLabelsList(OptionsActivity_Signals outer) {
        add("Не задан");
        add("По-умолчанию");
    }
    
}
