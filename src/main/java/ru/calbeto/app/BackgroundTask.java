/*
 * Subclasses supply doWork; execute wraps it and sets the flag that isDone reports.
 */
package ru.calbeto.app;

/**
 * A one-shot job for TaskScheduler: doWork runs once, after the given delay in milliseconds, and
 * the task is then done. As in StatePoller, done is set even if doWork throws.
 */
public abstract class BackgroundTask implements ScheduledTask {
	private boolean done;

	/**
	 * isDone and markDone both lock on this, so a flag set by the thread running execute is
	 * visible to whichever thread polls isDone.
	 */
	private Object lock;

	private int delay;

	protected BackgroundTask(int delay) {
		this.delay = delay;
		this.lock = new Object();
		this.done = false;
	}

	protected abstract void doWork();

	public final void execute() {
		try {
			doWork();
		} finally {
			markDone();
		}
	}

	public final boolean isDone() {
		synchronized (lock) {
			return this.done;
		}
	}

	public final int getInterval() {
		return delay;
	}

	public void markDone() {
		synchronized (lock) {
			this.done = true;
		}
	}
}
