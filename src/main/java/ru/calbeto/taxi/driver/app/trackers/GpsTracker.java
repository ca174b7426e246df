/*
 * Type 2 tracker holding the last coordinates, either of which may be null. setCoords logs the old
 * and new pair, printing null for missing values, before replacing both.
 */
package ru.calbeto.taxi.driver.app.trackers;

import ru.calbeto.support.Logger;

public final class GpsTracker extends Tracker
{
    public Double latitude = null, longitude = null;

    public GpsTracker(int timer, int timerId) {
        super((byte) 2, timer, timerId);
    }

    public final void setCoords(Double newLatitude, Double newLongitude) {
        Logger.debug("Изменяем координаты " + "coords: " + (latitude == null ? "null" : latitude.doubleValue()) + ", " +
                (longitude == null ? "null" : longitude.doubleValue()) + " -> " +
                (newLatitude == null ? "null" : newLatitude.doubleValue()) + ", " +
                (newLongitude == null ? "null" : newLongitude.doubleValue()));
        latitude = newLatitude;
        longitude = newLongitude;
    }

    @Override
    public final long getDuration() {
        // Seconds times 1000, truncated toward zero: 2.0004 seconds gives 2000.
        return Double.valueOf(seconds.doubleValue() * 1000.0).longValue();
    }
}
