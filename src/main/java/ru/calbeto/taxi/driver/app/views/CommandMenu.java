/*
 * List screen built from a title and a command vector, with dataSource set to null after the base
 * constructor runs.
 */
package ru.calbeto.taxi.driver.app.views;

import java.util.Vector;

import ru.calbeto.app.commands.CommandHandler;
import ru.calbeto.app.controller.ListState;

public final class CommandMenu extends ListState
{
    public CommandMenu(String title, Vector commands, CommandHandler commandHandler) {

        super(title, commands, null, false, null);
        dataSource = null;
    }
}
