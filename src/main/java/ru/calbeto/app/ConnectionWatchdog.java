package ru.calbeto.app;

import ru.calbeto.connection.SocketConnection;
import ru.calbeto.support.CameraHelper;

/**
 * Задача мониторинга состояния связи с сервером
 */
final class ConnectionWatchdog extends Thread
{
	/**
	 * Запрошен останов потока мониторинга
	 */
	private volatile boolean stopRequested;
	
	/**
	 * Работаемый сервис соединения
	 */
	private ConnectionService connection;

	/**
	 * Создание задания мониторинга соединения с сервером
	 * @param connection Работаемый сервис соединения с сервером
	 */
	ConnectionWatchdog(final ConnectionService connection)
	{
		super();

		this.stopRequested = false;
		this.connection = connection;
	}

	/**
	 * Останов потока в очередной итерации
	 */
	public final void requestStop()
	{
		// Takes effect at the next loop check, up to about a second later, since the sleep is not
		// interrupted.
		this.stopRequested = true;
	}

	/**
	 * Основная логика (поток)
	 */
	public final void run()
	{
		// Elapsed time uses Math.abs, so a lastEventMs in the future also counts. Example: 70 000
		// ms ahead of now gives 70 000 and triggers a switch.
		try
		{
			//До поступления специального события останова
			while (!stopRequested)
			{
	            // monitorRunning is read under connection.timeLock; once false, the thread exits
	            // whatever stopRequested says.
	            synchronized (connection.timeLock)
	            {
                    if (!connection.monitorRunning)
                    {
                        connection.debug("Вышли из мониторинга подключения к серверу");
                        return;
                    }
	            }

				//Берем текущее время
				final long start = System.currentTimeMillis();

				//Берем время, прошедшее с последнего события с сервером
				final long last = Math.abs(start - connection.lastEventMs);

				BuildFlags.isEnabled();
				
				//Нет событий от сервера более минуты
				if (last > 60000) {
                    //Имя сервера для диагностики
                    final String serverName = connection.getText();

                    //Переключиться на сервер
                    connection.setEnabledWith(connection.connected, SocketConnection.errorListener);

                    //Реинициализация таймаута об отсутствии связи
                    connection.lastEventMs = start;

                    //Диагностируем переключение
                    connection.debug("Подключаемся к следующему серверу: " + serverName);
				}
				else
				{
					// Over 60 000 ms without server events it switches server and resets
					// lastEventMs to now, so the next switch needs another full minute.
					try {
						Thread.sleep(1000);
						connection.debug("1 сек. ждали");
					} catch (InterruptedException e) {
						// An interrupt is only logged; the loop keeps going until stopRequested or
						// monitorRunning ends it.
						e.printStackTrace();
						connection.debug("1 сек. ждали в мониторинге подключения");
					}
				}
			}

		}
		catch (Exception ex)
		{
			BuildFlags.isEnabled();
			connection.getLogTag();
			// Any exception ends the thread after logging; it does not restart itself.
			CameraHelper.logError("Ошибка в мониторе подключения", ex);
		}

	}
}
