/*
 * Holds one timed step between two coordinate pairs and computes its average speed on demand from
 * GeoUtils.distance. Nothing is cached, so changing a field changes the next getSpeed() result.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.location.GeoUtils;

/**
 * One GPS step of the meter's track: from (startLat, startLon) at startTime to (endLat, endLon) at
 * endTime, times in ms.
 */
final class TrackPoint {
    long startTime;
    long endTime;
    double startLat;
    double startLon;
    double endLat;
    double endLon;

    TrackPoint(TaxiMeter owner, long startTime, long endTime, double startLat, double startLon,
               double endLat, double endLon) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.startLat = startLat;
        this.startLon = startLon;
        this.endLat = endLat;
        this.endLon = endLon;
    }

    /**
     * Speed over the step in km/h; a step with no elapsed time has speed 0.
     */
    final double getSpeed() {
        // This guard covers equal times, which would divide by zero, and an end time before the
        // start time.
        if (endTime <= startTime) {
            return 0.0D;
        }
        // Milliseconds become hours by dividing by 3,600,000. For 0.5 km over 60,000 ms, the step
        // takes 0.01667 h, giving 30 km/h.
        return GeoUtils.distance(startLat, startLon, endLat, endLon) / ((endTime - startTime) / 3600000.0D);
    }
}
