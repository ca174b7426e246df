/*
 * ElapsedTracker retyped to 3, keeping its endTime minus startTime duration.
 */
package ru.calbeto.taxi.driver.app.trackers;

public final class PaidTracker extends ElapsedTracker {
    public PaidTracker(int timer, int timerId) {
        super(timer, timerId);
        setType((byte) 3); // change type
    }
}
