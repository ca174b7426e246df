/*
 * Forwards a click on the alert's positive button to the primary click handler of the controller's
 * current ButtonState, looked up at click time.
 */
package ru.calbeto.app.controller;

import android.view.View;

import ru.calbeto.support.CameraHelper;

final class PositiveListener implements View.OnClickListener {
    private AlertViewController controller;

    PositiveListener(AlertViewController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View v) {
        // A missing handler or a failing one is reported, not thrown.
        try {
            ((ButtonState) this.controller.getState()).onPrimaryClick
                    .onClick(v);
        } catch (Exception exc) {
            CameraHelper.reportError(
                    "Ошибка в обработчике AppViewController_Alert.PositiveListener",
                    exc);
        }
    }

}
