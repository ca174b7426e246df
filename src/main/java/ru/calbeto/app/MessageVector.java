/*
 * A one-element list holding one ListItem built from an empty string, the given message and 0.
 */
package ru.calbeto.app;

import java.util.Vector;

import ru.calbeto.app.controller.ListItem;

final class MessageVector extends Vector
{
   MessageVector(ConnectionService manager, String message)
   {
      this.add(new ListItem("", message, 0));
   }
}
