/*
 * Forwards a click on the alert's negative button to the secondary click handler of the
 * controller's current ButtonState, looked up at click time.
 */
package ru.calbeto.app.controller;

import android.view.View;

import ru.calbeto.support.CameraHelper;

final class NegativeListener implements View.OnClickListener {
    private AlertViewController controller;

    NegativeListener(AlertViewController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View v) {
        // A missing handler or a failing one is reported, not thrown.
        try {
            ((ButtonState) this.controller.getState()).onSecondaryClick
                    .onClick(v);
        } catch (Exception exc) {
            CameraHelper.reportError(
                    "Ошибка в обработчике AppViewController_Alert.NegativeListener",
                    exc);
        }
    }

}
