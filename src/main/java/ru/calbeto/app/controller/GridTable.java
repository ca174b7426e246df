package ru.calbeto.app.controller;

import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.commands.CommandMenuType;
import ru.calbeto.taxi.driver.R;

/**
 * Item list bound to the grid cell layout and its bottom button ids. The cancel command is never
 * offered.
 */
public final class GridTable extends SortableItemList
{
  public GridTable( AppActivity context, Controller controller, ScreenStack stack, 
                             AdapterView gridView, TimedRequest request, CommandMenuType menuType, int mainViewId, 
                             int firstButtonId, int secondButtonId, int titleTextId, ArrayAdapter defaultAdapter)
  {
    super( context, controller, stack, gridView, request, 
           menuType, R.id.gridCellsView, R.id.id_gcv_bottom_button_default,
           R.id.id_gcv_bottom_button_extra, R.id.id_gcv_i_text, defaultAdapter );
  }
  
  /**
   * Always false, so this grid never puts the cancel command first in its command dialog.
   */
  @Override
  protected final boolean allowCancelCommand()
  {
    return false;
  }
}
