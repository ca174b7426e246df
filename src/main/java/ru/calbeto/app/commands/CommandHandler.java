/*
 * Callback that receives a chosen command along with the current ScreenState.
 */
package ru.calbeto.app.commands;

import ru.calbeto.app.controller.ScreenState;

/**
 * Takes over the commands chosen in a command list.
 */
public interface CommandHandler {
    boolean handleCommand(Command command, ScreenState state);
}
