/*
 * Click handler that putIndicator attaches to indicator 1's view; it opens the options menu and
 * logs any exception.
 */
package ru.calbeto.app.controller;

import android.view.View;

import ru.calbeto.support.CameraHelper;

final class OpenMenuClickListener implements  View.OnClickListener {

    private AppViewController controller;

    OpenMenuClickListener(AppViewController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        try {
            controller.activity.openOptionsMenu();
        } catch (Exception e) {
            CameraHelper.logWarning("Ошибка индикатора соединения", e);
        }
    }

}
