/*
 * Applies a new vector of items to the list screen at the root of a screen stack entry. When the
 * screen has a sortable controller, the items go to that controller instead.
 */
package ru.calbeto.app;

import java.util.Vector;

import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ItemListStackEntry;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.controller.SortableItemList;
import ru.calbeto.support.CameraHelper;

final class UpdateListTask extends Action
{
   private ConnectionService owner;
   private final ScreenStack source;
   private final Vector list;

   UpdateListTask(ConnectionService manager, ScreenStack object, Vector v)
   {
      this.owner = manager;
      this.source = object;
      this.list = v;
   }

   @Override
   public final void perform()
   {
      try 
      {
    	  ConnectionService.debug("UpdateCurrentList from UI");
    	  // The source must be an ItemListStackEntry whose root is an ItemListScreen with a
    	  // SortableItemList or null controller; any failing cast is caught and shown as an error
    	  // toast.
    	  ItemListStackEntry entry = (ItemListStackEntry)source;
    	  ItemListScreen screen = (ItemListScreen)entry.getRoot();
    	  SortableItemList sortable = (SortableItemList)screen.getController();

    	  // the sortable view of the screen, if any, takes the new items instead of the screen itself
    	  if (sortable != null)
    		  sortable.applyItemUpdates(list);
    	  else
    		  screen.applyChanges(list);
      }
      catch (Exception exc)
      {
     	 CameraHelper.showErrorToast(this.owner.getLogTag(), "Ошибка при обновлении списка", exc); 
      }
   }
}
