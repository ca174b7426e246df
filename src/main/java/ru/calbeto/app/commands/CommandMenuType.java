/*
 * A one-method lookup from a command to an icon resource id.
 */
package ru.calbeto.app.commands;

/**
 * Gives the icon resource for a command that has none of its own.
 */
public interface CommandMenuType {
    int getCommandIcon(Command command);
}
