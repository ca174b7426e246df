/*
 * Tracker of type 4, keeping the base getDuration, which returns 0.
 */
package ru.calbeto.taxi.driver.app.trackers;

public final class FixedTracker extends Tracker
{
    public FixedTracker(int id) {
        super((byte) 4, id, 0);
    }
}
