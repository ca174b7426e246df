/*
 * Each run asks the shared journal whether its time is stale and, if so, calls sendAsync. Catching
 * every exception here matters, because a TimerTask that throws ends the java.util.Timer thread
 * and cancels all its later runs.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.TimerTask;

import ru.calbeto.support.CameraHelper;

final class JournalTask extends TimerTask {
    JournalTask(OrderController orderDetailsController) {
    }

    @Override
    public final void run() {
        try {
            if (OrderJournal.getInstance().isTimeStale()) {
                OrderJournal.getInstance().sendAsync();
            }
        } catch (Exception exception) {
            CameraHelper.logError("\u041E\u0448\u0438\u0431\u043A\u0430 \u043F\u0440\u0438 \u043F\u0440\u043E\u0432\u0435\u0440\u043A\u0435 \u0436\u0443\u0440\u043D\u0430\u043B\u0430 \u0432\u044B\u043F\u043E\u043B" +
                    "\u043D\u0435\u043D\u0438\u044F \u0437\u0430\u043A\u0430\u0437\u0430", exception);
        }
    }
}
