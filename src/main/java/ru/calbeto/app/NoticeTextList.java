/*
 * A one-element list holding one ListItem built from an empty string and the given content.
 */
package ru.calbeto.app;

import java.util.Vector;

import ru.calbeto.app.controller.ListItem;

final class NoticeTextList extends Vector
{
   NoticeTextList(ConnectionService manager, String content)
   {
      this.add(new ListItem("", content));
   }
}
