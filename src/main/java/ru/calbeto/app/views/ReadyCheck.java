package ru.calbeto.app.views;

/**
 * Проверка - готов ли к работе
 */
public interface ReadyCheck
{
	/**
	 * @return true, если готов
	 */
	public boolean isReady();
}
