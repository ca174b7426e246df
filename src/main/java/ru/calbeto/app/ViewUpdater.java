/*
 * A scheduled task that calls the service's sendPendingStatus and marks itself done even when that
 * call throws, so isDone becomes true after the first attempt; the error is then reported. The
 * interval is 500.
 */
package ru.calbeto.app;

import ru.calbeto.support.CameraHelper;

final class ViewUpdater implements ScheduledTask {
	private ConnectionService self;
	
	private boolean done;
	
	private Object lock;
	
	ViewUpdater(ConnectionService self) {
		this.self = self;
		this.lock = new Object();
		this.done = false;
	}
	
	public final void execute() {
		try {
			try {
				self.sendPendingStatus();
			} finally { 
				markDone();
			}
		} catch (Exception ex) {
			CameraHelper.reportError("Ошибка при обновлении текущего представления", ex);
		}
	}
	
	public final boolean isDone() {
		synchronized (lock) {
			return this.done;
		}
	}
	
	public final int getInterval() {
		return 500;
	}
	
	public void markDone() {
		synchronized (lock) {
			this.done = true;
		}
	}
	
}
