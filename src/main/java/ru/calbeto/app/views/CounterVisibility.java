/*
 * Implemented by a list view so counters can be hidden by position or by object, and shown at a
 * given position.
 */
package ru.calbeto.app.views;

import ru.calbeto.app.TimeCounter;

/**
 * Hides and shows the counters of a list.
 */
public interface CounterVisibility
{
	public void hideCounterAt(int index);

	public void hideCounter(TimeCounter counter);

	/**
	 * Unlike hideCounter, this carries the position where the counter is placed.
	 */
	public void showCounterAt(TimeCounter counter, int index);
}
