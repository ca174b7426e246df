/*
 * Static helpers shared by the whole process: pure functions for distance, coordinate tests and
 * rounding, plus a speed tracker whose state is global and locked by speedLock on every access.
 * calculateSpeed turns successive points into a speed but does not record it; speeds reach the
 * averaging window only through addSpeedSample, directly or via addMeasuredSpeed. reset empties
 * the window and forgets the last point.
 */
package ru.calbeto.location;

import java.util.Vector;

import ru.calbeto.app.BinaryUtils;

/**
 * Coordinate tests, distances and speed averaging for the GPS layer.
 * Distances are in kilometres: the taximeter adds them to a GpsTracker's seconds field, shows that
 * sum with three decimals as km, and bills sumByKind(2) / 1000 as km. Speeds are in km/h.
 */
public final class GeoUtils
{
	//средний радиус Земли в км
	private static final double EARTH_RADIUS_KM = 6371.0;
	/**
	 * Steps shorter than this (0.005 km = 5 m, about GPS jitter at rest) count as no movement.
	 */
	public static final double minDistance = 0.005;
	//число замеров скорости в скользящем среднем
	private static final int SPEED_WINDOW = 5;

	//последние замеры скорости (км/ч), не более SPEED_WINDOW
	private static Vector speedSamples = new Vector();
	/**
	 * The newest sample alone, not averaged; 0 after reset.
	 */
	private static double currentSpeed = 0.0;
	//последняя точка для расчёта скорости по координатам
	private static Double lastLat = null;
	private static Double lastLon = null;
	/**
	 * Guards speedSamples, currentSpeed, lastLat and lastLon together.
	 */
	private static Object speedLock = new Object();

	/**
	 * Расстояние между двумя точками по формуле гаверсинусов, в км
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// R times the central angle; 0.01 degrees of latitude along a meridian gives 6371 ×
		// 0.0001745 ≈ 1.11 km.
		return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * A position is unknown when either coordinate is (within 0.00001) zero, the same test
	 * Packet.encode uses before it attaches coordinates.
	 */
	public static boolean isZeroCoordinate(double lat, double lon)
	{
		// Either coordinate suffices: (0.0, 37.6) is unknown here, yet not empty for
		// isEmptyLocation.
		return BinaryUtils.approxEquals(lat, 0.0) || BinaryUtils.approxEquals(lon, 0.0);
	}

	/**
	 * No position at all: both coordinates are (within 0.00001) zero.
	 */
	public static boolean isEmptyLocation(double lat, double lon)
	{
		return BinaryUtils.approxEquals(lat, 0.0) && BinaryUtils.approxEquals(lon, 0.0);
	}

	/**
	 * Two points closer than minDistance are the same position.
	 */
	public static boolean isSamePosition(double lat1, double lon1, double lat2, double lon2)
	{
		// Strictly less, so points exactly 5 m apart count as different.
		return distance(lat1, lon1, lat2, lon2) < minDistance;
	}

	/**
	 * Coordinate in degrees rounded to 6 decimals (about 0.1 m), as sent and stored.
	 */
	public static double normalizeCoordinate(double degrees)
	{
		// E.g. 55.7558412 gives 55755841.2, rounded to 55755841 and divided back to 55.755841.
		return Math.round(degrees * 1000000.0) / 1000000.0;
	}

	/**
	 * Скорость, измеренная приёмником (км/ч)
	 */
	public static void addMeasuredSpeed(double speed)
	{
		addSpeedSample(Double.valueOf(speed));
	}

	/**
	 * Adds a sample to the moving average; the oldest drops out past SPEED_WINDOW samples.
	 */
	public static void addSpeedSample(Double speed)
	{
		synchronized (speedLock)
		{
			// A null speed throws here, before anything is changed.
			currentSpeed = speed.doubleValue();
			speedSamples.addElement(speed);
			// Only this method adds, so one removal per call keeps the size at five: the sixth
			// sample evicts the first.
			if (speedSamples.size() > SPEED_WINDOW) speedSamples.removeElementAt(0);
		}
	}

	/**
	 * Speed in km/h from the previous point given here to (lat, lon) over elapsed ms. The point is
	 * kept for the next call. Without a previous point or elapsed time the speed is 0.
	 */
	public static Double calculateSpeed(double lat, double lon, long elapsed)
	{
		double speed = 0.0;
		synchronized (speedLock)
		{
			// km divided by hours: 0.1 km over 6000 ms is 0.1 / (6000 / 3600000) = 60 km/h.
			if (lastLat != null && lastLon != null && elapsed > 0)
				speed = distance(lastLat.doubleValue(), lastLon.doubleValue(), lat, lon) / (elapsed / 3600000.0);
			// Stored even when no speed was computed, so a first call returns 0 and only primes
			// the next one.
			lastLat = Double.valueOf(lat);
			lastLon = Double.valueOf(lon);
		}
		// Not added to the window; that needs a separate addSpeedSample call.
		return Double.valueOf(speed);
	}

	/**
	 * Средняя скорость по последним замерам (км/ч), 0 без замеров
	 */
	public static double getAverageSpeed()
	{
		double sum = 0.0;
		synchronized (speedLock)
		{
			if (speedSamples.size() == 0) return 0.0;
			for (int i = 0; i < speedSamples.size(); i++)
				sum += ((Double)speedSamples.elementAt(i)).doubleValue();
			// Plain mean of up to five samples: 10, 20 and 60 give 30.
			return sum / speedSamples.size();
		}
	}

	/**
	 * Последний замер скорости (км/ч)
	 */
	public static double getCurrentSpeed()
	{
		synchronized (speedLock)
		{
			return currentSpeed;
		}
	}

	/**
	 * Забыть замеры скорости и последнюю точку
	 */
	public static void reset()
	{
		synchronized (speedLock)
		{
			speedSamples.removeAllElements();
			currentSpeed = 0.0;
			lastLat = null;
			lastLon = null;
		}
	}
}
