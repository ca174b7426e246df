/*
 * Screen stack of kind 2 whose root is a single PlaceholderState, created by the first getRoot
 * call and returned by every later one.
 */
package ru.calbeto.taxi.driver.app.states;

import ru.calbeto.app.data.Controller;
import ru.calbeto.app.controller.PlaceholderState;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.controller.ScreenState;

public final class IdleState extends ScreenStack {
    private ScreenState screen;

    public IdleState(Controller controller) {
        super(controller);
        kind = 2; // Idle
    }

    @Override
    public final ScreenState getRoot() {
        // The placeholder is built only once and kept in the field.
        if (screen == null) {
            screen = new PlaceholderState();
        }
        return screen;
    }
}
