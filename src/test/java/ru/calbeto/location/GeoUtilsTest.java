/*
 * Exercises the static helpers of GeoUtils. Speed samples and the previous point are kept
 * statically, so reset runs before every test to start from nothing.
 */
package ru.calbeto.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GeoUtilsTest {

    @Before
    public void forgetSpeeds() {
        GeoUtils.reset();
    }

    @Test
    public void distanceIsGreatCircleInKilometres() {
        // One degree of latitude is 6371 km times π/180, about 111.195 km; at 55° a degree of
        // longitude is that times cos 55°, 0.5736, giving 63.778.
        assertEquals(111.195, GeoUtils.distance(55, 37, 56, 37), 0.001);
        // a degree of longitude shrinks with the cosine of the latitude
        assertEquals(63.778, GeoUtils.distance(55, 37, 55, 38), 0.001);
        assertEquals(0.0, GeoUtils.distance(55.75, 37.62, 55.75, 37.62), 0.0);
    }

    @Test
    public void unknownPositionHasOneZeroCoordinateEmptyLocationBoth() {
        // isZeroCoordinate holds when either value lies in the zero band, which takes 0.000001 but
        // not 0.0001; isEmptyLocation needs both.
        assertTrue(GeoUtils.isZeroCoordinate(0.000001, 37.6));
        assertTrue(GeoUtils.isZeroCoordinate(55.7, 0));
        assertFalse(GeoUtils.isZeroCoordinate(0.0001, 37.6));
        assertTrue(GeoUtils.isEmptyLocation(0, -0.000001));
        assertFalse(GeoUtils.isEmptyLocation(0, 37.6));
    }

    @Test
    public void pointsUnderFiveMetresApartAreTheSamePosition() {
        // 0.00004° of latitude is about 4.4 m, 0.0001° about 11.1 m.
        assertTrue(GeoUtils.isSamePosition(55, 37, 55.00004, 37));
        assertFalse(GeoUtils.isSamePosition(55, 37, 55.0001, 37));
    }

    @Test
    public void averageCoversTheLastFiveSamplesUntilReset() {
        assertEquals(0.0, GeoUtils.getAverageSpeed(), 0.0);
        for (int speed = 10; speed <= 60; speed += 10) {
            GeoUtils.addMeasuredSpeed(speed);
        }
        // Six samples 10 to 60: the last five, 20 to 60, average 40, and the current speed is the
        // newest, 60.
        assertEquals(40.0, GeoUtils.getAverageSpeed(), 1e-9);
        assertEquals(60.0, GeoUtils.getCurrentSpeed(), 0.0);
        GeoUtils.reset();
        assertEquals(0.0, GeoUtils.getAverageSpeed(), 0.0);
        assertEquals(0.0, GeoUtils.getCurrentSpeed(), 0.0);
    }

    @Test
    public void calculatedSpeedIsKmPerHourFromThePreviousPoint() {
        // The first point has no predecessor, so the speed is 0.
        assertEquals(0.0, GeoUtils.calculateSpeed(55, 37, 60000).doubleValue(), 0.0);
        // 0.01° is 1.112 km covered in 60000 ms, one minute, so 66.717 km/h.
        assertEquals(66.717, GeoUtils.calculateSpeed(55.01, 37, 60000).doubleValue(), 0.001);
        assertEquals(0.0, GeoUtils.calculateSpeed(55.02, 37, 0).doubleValue(), 0.0);
        // the point given without elapsed time is still the start of the next step
        assertEquals(66.717, GeoUtils.calculateSpeed(55.03, 37, 60000).doubleValue(), 0.001);
    }

    @Test
    public void coordinatesAreRoundedToSixDecimals() {
        assertEquals(55.123457, GeoUtils.normalizeCoordinate(55.1234567), 1e-9);
        assertEquals(-37.123456, GeoUtils.normalizeCoordinate(-37.1234564), 1e-9);
    }
}
