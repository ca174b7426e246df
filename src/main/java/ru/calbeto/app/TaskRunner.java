package ru.calbeto.app;

import java.util.TimerTask;
import java.util.Vector;

import ru.calbeto.support.Logger;

/**
 * Timer job run every 500 ms by TaskScheduler.
 */
final class TaskRunner extends TimerTask {
	private TaskScheduler scheduler;

        TaskRunner(TaskScheduler owner) {
		super();
		this.scheduler = owner;
	}

	@Override
	public final void run() {
            // Catching everything keeps the Timer alive, since an exception escaping a TimerTask
            // cancels its Timer.
            try {
		long now     = System.currentTimeMillis();
                    Vector toRun = new Vector();

		// Due tasks are only collected under the lock and run after it is released, so slow tasks
		// do not block addTask or removeTask on other threads.
		synchronized(scheduler.lock) {
			for(int index = scheduler.tasks.size() - 1; index >= 0; --index) {
				// The due test is strict: with exact 500 ms ticks, an interval of 1000 fires every
				// 1500 ms.
				TimedEntry tt = (TimedEntry)scheduler.tasks.elementAt(index);
				// Выполненную задачу удаляем из списка
				if (tt.item.isDone()) {
					scheduler.tasks.remove(index);
				} else if (now - tt.timestamp > tt.interval) {
			   // Иначе, если прошел период времени - устанавливаем текущее время и добавляем ссылку на задачу на список исполнения
					tt.timestamp = now;
					toRun.add(tt.item);
				}
			}
		}
		// Исполняем собранный список
		for(int i=0; i<toRun.size(); ++i) {
                        // A failing task is logged, and the remaining tasks still run.
                        try {
				((ScheduledTask)toRun.elementAt(i)).execute();
			}
			catch(Exception taskError) {
				Logger.logError("Ошибка при выполнении задания", taskError);
			}
		}
            }
            catch(Exception runError) {
		Logger.logError("Ошибка при выполнении периодических заданий", runError);
            }
	}
}
