/*
 * Process-wide periodic scheduler. Its single instance starts a daemon Timer that runs TaskRunner
 * every 500 ms after a 500 ms delay. addTask and removeTask edit the shared tasks Vector while
 * holding lock, the same monitor TaskRunner holds while it scans and prunes that Vector.
 */
package ru.calbeto.app;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class TaskScheduler {
	private static TaskScheduler instance;
	Object lock     = new Object();
	Vector tasks = new Vector();
	private TimerTask runner = new TaskRunner(this);
	private Timer timer = new Timer("Контроллер периодических заданий", true);

	protected TaskScheduler() {
		timer.schedule(runner, 500L, 500L);
	}

	public static synchronized TaskScheduler getInstance() {
		return instance == null ? (instance = new TaskScheduler()) : instance;
	}

	public final void addTask(ScheduledTask task) {
		synchronized(lock) {
			for(int i=0; i < tasks.size(); ++i)  {
				// Tasks are compared by identity, so adding the same task object twice does
				// nothing.
				if (((TimedEntry)tasks.elementAt(i)).item == task)
					return;
			}
			tasks.add(new TimedEntry(this, task));
		}
	}

	public final void removeTask(ScheduledTask task) {
		synchronized(lock) {
			// Scanning from the end keeps the remaining indices valid after each removal.
			for(int start = tasks.size() - 1; start >= 0; --start) {
				if (((TimedEntry)tasks.elementAt(start)).item == task) {
					tasks.remove(start);
				}
			}
		}
	}
}
