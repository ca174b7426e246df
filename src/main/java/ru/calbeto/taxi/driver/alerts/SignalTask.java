/*
 * Each run starts a SignalThread, and constructing a task turns the shared started flag back on.
 */
package ru.calbeto.taxi.driver.alerts;

import java.util.TimerTask;

public final class SignalTask extends TimerTask {

	final int repeatCount;

	static boolean started = true;
	
	public SignalTask(int count) {
		repeatCount = count;
		started = true;
	}
	
	@Override
	public final void run() {
		(new SignalThread(this)).start();
	}

}
