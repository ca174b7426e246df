package ru.calbeto.app.views;

import ru.calbeto.app.TimeCounter;

/**
 * Listener для элементов типа TimeCounter
 */
public interface ItemListener
{
	/**
	 * Separate callbacks for a TimeCounter crossing zero and for a change of its text.
	 */
	public void onZeroCrossed(TimeCounter item);

	public void onItemChanged(TimeCounter item);
}
