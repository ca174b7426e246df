/*
 * Checks TrackPoint's speed between two points over a time step, and that it is zero when the
 * second time is not after the first.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrackPointTest {

    @Test
    public void speedIsKmPerHourOverTheStepAndZeroWithoutElapsedTime() {
        // 0.01 degree of latitude is about 1.112 km, covered in 60000 ms, which gives 66.717 km/h.
        assertEquals(66.717, new TrackPoint(null, 0, 60000, 55, 37, 55.01, 37).getSpeed(), 0.001);
        assertEquals(0.0, new TrackPoint(null, 60000, 60000, 55, 37, 55.01, 37).getSpeed(), 0.0);
        assertEquals(0.0, new TrackPoint(null, 60000, 0, 55, 37, 55.01, 37).getSpeed(), 0.0);
    }
}
