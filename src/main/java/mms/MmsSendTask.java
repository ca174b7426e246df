/*
 * A Runnable that MmsQueue starts on a new thread to send the next queued part, reporting any
 * exception from sendQueued so that it does not end the thread uncaught.
 */
package mms;

import ru.calbeto.app.data.Controller;
import ru.calbeto.support.CameraHelper;

final class MmsSendTask implements Runnable {
	private MmsQueue queue;
	private final Controller session;

	MmsSendTask(MmsQueue parent, Controller owner) {
		super();

		queue = parent;
		session = owner;
	}

	@Override
	public final void run() {
		try {
			queue.sendQueued(session);
		} catch (Exception e) {
			CameraHelper.reportError("Ошибка при отправке очередной части MMS",
					e);
		}
	}
}
