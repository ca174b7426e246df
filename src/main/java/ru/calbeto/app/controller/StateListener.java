package ru.calbeto.app.controller;

import java.util.Vector;

/**
 * Обработчик нажатий на пункты списка.
 */
public interface StateListener {

    /**
     * @param context состояние, для которого пришло событие
     */
    void onStateChanged(CallbackState context);

    /**
     * Обработчик выбора с пользовательскими данными.
     * @param callbackState состояние
     * @param object пользовательские данные
     */
    void onStateItems(CallbackState callbackState, Vector object);

    /**
     * Обработчик выбора пункта <u>с кодом</u>.
     * @param callbackState состояние
     * @param commandCode код выбранной команды
     * @return    'true' &mdash; если команда обработана, 'false' &mdash; в противном случае
     */
    boolean onStateChoice(CallbackState callbackState, int commandCode);

}
