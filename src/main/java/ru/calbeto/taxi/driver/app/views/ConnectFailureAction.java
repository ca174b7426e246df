/*
 * Action holding a connection error that, when performed, passes it with a fixed message to
 * CameraHelper.reportError; Options_NoResources queues it through runOnScreen.
 */
package ru.calbeto.taxi.driver.app.views;

import ru.calbeto.app.Action;
import ru.calbeto.support.CameraHelper;

final class ConnectFailureAction extends Action {

    private final Throwable error;

    ConnectFailureAction(Options_NoResources activity, Throwable error) {
        super();
        this.error = error;
    }

    @Override
    public final void perform() {
        CameraHelper.reportError("Подключение не удалось", error);
    }
}
