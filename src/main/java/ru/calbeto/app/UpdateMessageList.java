/*
 * A one-element list whose single ListItem tells the user a new app version is downloading.
 */
package ru.calbeto.app;

import java.util.Vector;

import ru.calbeto.app.controller.ListItem;

final class UpdateMessageList extends Vector
{
   UpdateMessageList(ConnectionService manager)
   {
      this.add(new ListItem("", "Выполняется загрузка новой версии приложения. Дождитесь окончания загрузки...", 0));
   }
}
