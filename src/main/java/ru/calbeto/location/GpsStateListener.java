package ru.calbeto.location;

/**
 * Status codes match the state values GpsTracker passes to notifyState.
 */
public interface GpsStateListener
{
	/**
	 * Вызывается при смене состояния геопозиционирования
	 *
	 * @param status код состояния:
	 *              <b>0</b>- выключен;
	 *              <b>1</b> - включен и ок;
	 *              <b>2</b> - включен и привязан к треку
	 */
	public void onGpsStateChanged(int status);
}
