/*
 * A click listener bound to one ItemInfo at construction, forwarding that command's code to its
 * controller.
 */
package ru.calbeto.app.controller;

import android.view.View;

/**
 * Runs the given command through the owner's selectCommand, with its code cut to a byte as
 * selectFirst does.
 */
final class CommandClickListener implements View.OnClickListener {
    private CommandViewController owner;
    private ItemInfo command;

    CommandClickListener(CommandViewController owner, ItemInfo command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public final void onClick(View v) {
        // byteValue keeps the low 8 bits: code 300 becomes 44, and code 200 becomes -56.
        owner.selectCommand(Integer.valueOf(command.code).byteValue());
    }
}
