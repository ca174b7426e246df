/*
 * Runs one fixed command on its CommandListController when the default button is clicked,
 * reporting any exception instead of letting it leave the click callback.
 */
package ru.calbeto.app.controller;

import android.view.View;

import ru.calbeto.app.commands.Command;
import ru.calbeto.support.CameraHelper;

final class DefaultCommandListener implements View.OnClickListener {
    private final Command command;
    private CommandListController commandController;

    DefaultCommandListener(CommandListController commandController,
            Command cmd) {
        this.commandController = commandController;
        // The command is fixed when the button is bound in onShow.
        this.command = cmd;
    }

    @Override
    public final void onClick(View v) {
        try {
            this.commandController.runCommand(this.command);
        } catch (Exception exc) {
            CameraHelper.reportError(
                    "Ошибка при обработке команды по-умолчанию", exc);
        }
    }
}
