/*
 * Wraps one message as a ready single-row Vector of ListItem for callers expecting item lists.
 */
package ru.calbeto.app;

import java.util.Vector;

import ru.calbeto.app.controller.ListItem;

/**
 * A list with one ListItem whose first text is empty, carrying the message.
 */
final class HintTextList extends Vector
{
   HintTextList(ConnectionService manager, String message)
   {
      this.add(new ListItem("", message));
   }
}
