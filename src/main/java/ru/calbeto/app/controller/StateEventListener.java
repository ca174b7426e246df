package ru.calbeto.app.controller;

import ru.calbeto.app.data.Controller;

/**
 * Обработчик событий состояния.
 */
public interface StateEventListener {

    /**
     * Извещение о событии.
     * @param navigator контроллер
     * @param details исходное состояние
     */
    void onStateEvent(Controller navigator, ScreenState details);
}
