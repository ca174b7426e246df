package ru.calbeto.app;

/**
 * Base for a single operation run through perform(), with no arguments or result.
 */
public abstract class Action implements Runnable {
	public abstract void perform();

	/**
	 * Lets an Action wait in ConnectionService's send queue beside the packet tasks.
	 */
	@Override
	public void run() {
		perform();
	}
}
