package ru.calbeto.app;

import ru.calbeto.support.CameraHelper;

final class StatePoller implements ScheduledTask {
	private ConnectionService self;
	
	private boolean done;
	
	private Object lock;
	
	StatePoller(ConnectionService self) {
		this.self = self;
		this.lock = new Object();
		this.done = false;
	}
	
	public final void execute() {
		try {
			try {
				ConnectionService.onOperationTimeout(self);
			} finally { 
				// Marked done even if onOperationTimeout throws, so isDone is true after one attempt; the
				// error is reported afterwards.
				markDone();
			}
		} catch (Exception ex) {
			CameraHelper.reportError("Ошибка при обработке состояния - сервер не отвечает", ex);
		}
	}
	
	public final boolean isDone() {
		synchronized (lock) {
			return this.done;
		}
	}
	
	public final int getInterval() {
		return 30 * 1000;
	}
	
	public void markDone() {
		synchronized (lock) {
			this.done = true;
		}
	}
}
