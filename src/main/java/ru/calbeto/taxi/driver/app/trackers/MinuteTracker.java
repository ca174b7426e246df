/*
 * Type 5 tracker with a fixed duration of its minutes in milliseconds, so 3 minutes give 180000.
 */
package ru.calbeto.taxi.driver.app.trackers;

public final class MinuteTracker extends Tracker
{
    private int minutes;

    public MinuteTracker(int minutes) {
        super((byte) 5, 0, 0);
        this.minutes = minutes;
    }

    @Override
    public final long getDuration() {
        return minutes * 60 * 1000; // переводим минуты в миллисекунды
    }
}
