/*
 * Handles a click by removing the stored ButtonState from the static AppActivity.service, then
 * reporting answer 0 for the stored dialog id to the same service.
 */
package ru.calbeto.app;

import android.view.View;

import ru.calbeto.app.controller.ButtonState;

final class OnClickDisableListener implements
        View.OnClickListener {
    private final int id;
    private final ButtonState state;

    OnClickDisableListener(AppActivity activity,
            ButtonState state, int id) {
        this.state = state;
        this.id = id;
    }

    @Override
    public final void onClick(View v) {
        AppActivity.service.removeModel(state);
        AppActivity.service.onDialogAnswer(id, 0);
    }
}
