/*
 * Action that appends prepared rows to a target list and then asks the adapter to redraw.
 * SortableItemList passes it to the navigator's runOnScreen. If adding throws, the error is logged
 * and the adapter is not notified.
 */
package ru.calbeto.app.controller;

import android.widget.ArrayAdapter;

import java.util.Vector;

import ru.calbeto.app.Action;
import ru.calbeto.support.Logger;

final class ItemListLoader extends Action {
   private ArrayAdapter adapter;
   private Vector targetList;
   private Vector sourceItems;

   public ItemListLoader(SortableItemList owner, ArrayAdapter adapter, Vector targetList, Vector sourceItems) {
      this.adapter = adapter;
      this.targetList = targetList;
      this.sourceItems = sourceItems;
   }

   @Override
   public final void perform() {
      try {
         for(ListItem item : (Vector<ListItem>)this.sourceItems) {
            this.targetList.add(item);
         }

         this.adapter.notifyDataSetChanged();
         return;
      } catch (Exception e) {
         Logger.logError("Ошибка при заполнении списка", e);
      }
   }
}
