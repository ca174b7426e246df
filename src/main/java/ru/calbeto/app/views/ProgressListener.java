package ru.calbeto.app.views;

import ru.calbeto.app.TimeCounter;

public interface ProgressListener
{
	public void onProgressChanged(int status);

	public void onItemAdded(TimeCounter counter);

	/**
	 * Unlike onItemAdded, this carries the position where the counter is placed.
	 */
	public void onItemInserted(TimeCounter counter, int index);
}
