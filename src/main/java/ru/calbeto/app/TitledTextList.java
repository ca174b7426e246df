/*
 * A ready-made, one-row list: the constructor wraps the text in a ListItem and adds it.
 */
package ru.calbeto.app;

import java.util.Vector;

import ru.calbeto.app.controller.ListItem;

/**
 * A list holding one ListItem with an empty first text and the given text.
 */
final class TitledTextList extends Vector
{
   TitledTextList(ConnectionService manager, String text)
   {
      this.add(new ListItem("", text));
   }
}
