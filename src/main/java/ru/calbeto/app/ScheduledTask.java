/*
 * Contract for a periodic job with an execute step, a completion flag and an interval.
 */
package ru.calbeto.app;

public interface ScheduledTask {
	void execute();

        boolean isDone();

        int getInterval();
}
