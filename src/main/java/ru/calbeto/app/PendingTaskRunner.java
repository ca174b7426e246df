/*
 * A scheduled task that, while holding the service's queueLock, runs every Runnable in
 * pendingTasks in order and then clears the queue. A task that throws is shown in an error toast,
 * and the remaining tasks still run. isDone reads ready under its own lock, and the interval is
 * 500.
 */
package ru.calbeto.app;

import ru.calbeto.support.CameraHelper;

final class PendingTaskRunner implements ScheduledTask {
	private ConnectionService service;
	
	boolean ready;
	
	Object lock;
	
	PendingTaskRunner(ConnectionService self) {
		this.service = self;
		this.lock = new Object();
		this.ready = false;
	}
	
	public final void execute() {
		try {
			synchronized (service.queueLock) {
				if (service.pendingTasks.size() > 0) {
					// The loop re-reads size on each pass, so a task queued on this thread by a
					// running task also runs before the clear.
					for(int i = 0;i < service.pendingTasks.size();i++)
					{
						try
						{
							Runnable target = (Runnable)service.pendingTasks.elementAt(i);
							target.run();
						}
						catch (Exception ex)
						{
							CameraHelper.showErrorToast(BaseApplication.appName, "Ошибка при выполнении задания на отправку", ex);
						}
					}
					service.pendingTasks.clear();
				}
					
			}
		} catch (Exception ex) {
			CameraHelper.reportError("Ошибка при выполнении заданий на отправку", ex);
		}
	}
	
	public final boolean isDone()
	{
		synchronized (lock) {
			return ready;
		}
	}
	
	public final int getInterval()
	{
		return 500;
	}
	
}
