/*
 * Makes one unforced journal send on its own thread, so the starting caller does not block. Any
 * Throwable it raises, errors included, is shown as a toast.
 */
package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.support.CameraHelper;

final class SendJournalThread extends Thread {
    private OrderJournal journal;

    SendJournalThread(OrderJournal orderJournal) {
        super();
        this.journal = orderJournal;
    }

    @Override
    public final void run() {
        try {
            journal.checkAndSend();
        } catch (Throwable thr) {
            CameraHelper.showErrorToast(BaseApplication.appName,
                    "CheckAndSendAsync", thr);
        }
    }
}
