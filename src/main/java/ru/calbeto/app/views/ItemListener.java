package ru.calbeto.app.views;

import ru.calbeto.app.TimeCounter;

/**
 * Listener для элементов типа TimeCounter
 */
public interface ItemListener
{
	/**
	 * Separate callbacks for selecting a TimeCounter and for a change to it.
	 */
	public void onItemSelected(TimeCounter item);

	public void onItemChanged(TimeCounter item);
}
