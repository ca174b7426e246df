package ru.calbeto.location;

/**
 * Слушатель изменения координат, которого оповещает GpsTracker
 */
public interface PositionListener
{
	/**
	 * @param lat      широта
	 * @param lon      долгота
	 * @param avgSpeed средняя скорость, км/ч
	 * @param time     время фиксации, мс
	 * @param bearing  направление движения в целых градусах
	 */
	public void onPositionChanged(double lat, double lon, double avgSpeed, long time, int bearing);
}
