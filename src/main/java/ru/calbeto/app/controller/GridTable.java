package ru.calbeto.app.controller;

import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.menu.CommandMenuType;
import ru.calbeto.taxi.driver.R;

/**
 * Item list bound to the grid cell layout and its bottom button ids. Sorting is always off.
 */
public final class GridTable extends SortableItemList
{
  public GridTable( AppActivity context, Controller controller, ScreenStack children, 
                             AdapterView gridView, CommandItem commandLink, CommandMenuType setup, int manualHandling, 
                             int blockInputs, int cellWidth, int initialRow, ArrayAdapter defaultAdapter)
  {
    super( context, controller, children, gridView, commandLink, 
           setup, R.id.gridCellsView, R.id.id_gcv_bottom_button_default,
           R.id.id_gcv_bottom_button_extra, R.id.id_gcv_i_text, defaultAdapter );
  }
  
  /**
   * Always false, so this grid never sorts whatever setup says.
   */
  @Override
  protected final boolean isSortable()
  {
    return false;
  }
}
