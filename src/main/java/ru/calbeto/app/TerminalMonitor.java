package ru.calbeto.app;

import ru.calbeto.app.data.Controller;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;

/**
 * Runs poll() every interval milliseconds until stop(); subclasses supply poll().
 */
public abstract class TerminalMonitor implements Runnable {
	/**
	 * Признак остановки потока
	 */
	private volatile boolean stopped;
	
	/**
	 * Пауза в милисекундах между опросом
	 */
	private int interval;
	
	/**
	 * Тег (имя) терминала
	 */
	protected String tag;
	
	/**
	 * Работаемый терминал
	 */
	protected Controller terminal;
	
	/**
	 * Создание монитора
	 * @param terminal Контроллер, в котором происходит опрос
	 * @param tag Тег (имя) терминала в котором происходит опрос
	 * @param interval Пауза в милисекундах между проверками состояния терминала
	 */
	public TerminalMonitor(Controller terminal, String tag, int interval)
	{
		this.stopped = false;
		this.terminal = terminal;
		this.tag = tag;
		this.interval = interval;
	}
	
	/**
	 * Принудительный останов потока опроса терминалов
	 */
	public final void stop() {
		// The loop notices the flag only at its next check; a sleep in progress ends early only if
		// the thread is interrupted.
		this.stopped = true;
		Logger.info("Монитор терминала остановлен");
		Logger.init();
	}
	
	/**
	 * Переопределяемая процедура опроса терминала
	 */
	protected abstract void poll();
	
	/**
	 * Реализация потока опроса терминалов
	 */
	public void run()
	{
		while (!stopped)
		{
			try
			{
				//Опрос терминала
				poll();
				
				//Ожидание до следующего опроса
				Thread.sleep(interval);
			}
			catch (InterruptedException e)
			{
				//Поток прерван вне контроля
				if (!stopped) {
					// An interrupt without stop is logged and polling goes on; after stop run
					// returns and skips the final Logger.init().
					CameraHelper.logError("Ошибка в мониторинге терминала: " + e.getLocalizedMessage(), e);
				} else {
					return;
				}
				
			}
			catch (Exception e)
			{
				// Any other error from poll() is logged and does not end the loop.
				CameraHelper.logError("Ошибка в мониторинге терминала: " + e.getLocalizedMessage(), e);
			}
		}

		Logger.init();
	}
}
