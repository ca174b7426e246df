/*
 * Builds, in its constructor, a one-row Vector of ListItem carrying the given message; nothing
 * else is stored.
 */
package ru.calbeto.app;

import java.util.Vector;

import ru.calbeto.app.controller.ListItem;

/**
 * A list holding one ListItem with an empty first text and the message.
 */
final class InfoTextList extends Vector
{
   InfoTextList(ConnectionService manager, String message)
   {
      this.add(new ListItem("", message));
   }
}
