package ru.calbeto.app;

import android.os.Binder;

import ru.calbeto.app.data.Controller;

/**
 * Обработчик цепочки связи с прослойкой
 */

public final class LocalBinder extends Binder
{
    /**
     * Работаемый обработчик подключения
     */
    private ConnectionService service;

    /**
     * Создание и инициализация обработчика цепочки связи с прослойкой
     * @param service Сервис передачи данных на сервер
     */
    public LocalBinder(ConnectionService service)
    {
        super();

        this.service = service;
    }

    /**
     * Передатчик обработчика цепочки связи с прослойкой
     * @return
     */
    final Controller getService()
    {
        // Returns the service passed to the constructor, typed as Controller, which
        // ConnectionService must implement.
        return this.service;
    }
}
