/*
 * Type 1 tracker whose duration is endTime minus startTime, so 0 until endTime changes.
 */
package ru.calbeto.taxi.driver.app.trackers;

public class ElapsedTracker extends Tracker {
    public ElapsedTracker(int timer, int timerId) {
        super((byte) 1, timer, timerId);
    }

    @Override
    public final long getDuration() {
        return endTime - startTime;
    }
}
