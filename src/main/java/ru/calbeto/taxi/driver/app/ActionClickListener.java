package ru.calbeto.taxi.driver.app;

import android.view.View;

import ru.calbeto.app.controller.ItemInfo;

/**
 * Click handler for the default button. It dispatches the item's command code through the screen's
 * navigator.
 */
final class ActionClickListener
  implements View.OnClickListener
{
  private TripCostScreen screen;
  private final ItemInfo item;
  
  ActionClickListener(TripCostScreen screen, ItemInfo item)
  {
    this.screen = screen;
    this.item = item;
  }
  
  @Override
  public final void onClick(View view)
  {
    // the command code is stored as a byte and passed on unsigned
    this.screen.navigator.checkItem(this.screen.self, this.item.code & 0xff);
  }
}
