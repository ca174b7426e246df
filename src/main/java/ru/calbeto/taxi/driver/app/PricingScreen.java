/*
 * Command screen that, once the base class has shown its commands, fills a list view with the
 * receipt lines of the FareReceiptBuilder kept as its state.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;
import android.widget.ListView;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.controller.CommandViewController;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.commands.CommandMenuType;
import ru.calbeto.app.data.Controller;
import ru.calbeto.taxi.driver.R;

public final class PricingScreen
  extends CommandViewController
{
  private int pricingListId = R.id.id_op_list;
  private int itemLayoutId = R.layout.list_item_pricing;
  private int itemTextId = R.id.text_field_pricing;
  
  public PricingScreen(AppActivity activity, Controller controller, ScreenStack screenStack, View view, FareReceiptBuilder receiptBuilder, CommandMenuType menuType, int defaultButtonViewId,
      int extraButtonViewId, int infoTextViewId, int listViewId, int itemLayoutId, int itemTextViewId)
  {
    // The button and text view ids passed up are fixed resources, and the int view id parameters
    // are not stored.
    super(activity, controller, screenStack, view, receiptBuilder, menuType, 0, R.id.id_op_default_button, R.id.id_op_extra_button, R.id.id_op_i_text);
  }
  
  @Override
  public final void onShow()
  {
    super.onShow();
    if (this.pricingListId != 0)
    {
      ListView listView = (ListView)this.activity.findViewById(this.pricingListId);
      // If the layout has no such list view, no receipt lines are shown.
      if (listView != null)
      {
        // A new adapter is made on each show, reading the builder's lines list directly.
        listView.setAdapter(new PricingAdapter(this, this.activity, this.itemLayoutId, this.itemTextId, ((FareReceiptBuilder)getState()).lines));
      }
    }
  }
}
