/*
 * Shows the final cost of a trip from its FareInfo state. onShow first lets the base class show
 * its commands. It then binds the default button to the first merged command and sets up a counter
 * view for the fixed amount. Inside a try, it fills or hides each block in turn: title, discount
 * or no-discount captions, taxometer figures, and a note with an optional amount. An exception in
 * those blocks shows an error toast and stops the rest.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.TimeCounter;
import ru.calbeto.app.controller.CommandViewController;
import ru.calbeto.app.controller.ItemInfo;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.commands.CommandMenuType;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.views.CounterView;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class TripCostScreen
  extends CommandViewController
{
  /**
   * Made in onShow only when the cost frame is a FrameLayout, and null otherwise, which skips the
   * later refresh.
   */
  private TimeCounter fare;
  private CounterView fareView;
  /**
   * All view ids are fixed resources, and a zero id skips its block.
   */
  private int defaultButtonId = R.id.id_co_default_button;
  private int discountLayoutId = R.id.id_co_ll_discount;
  private int discountTripTextId = R.id.id_co_discount_tx_trip;
  private int discountTripCostTextId = R.id.id_co_discount_tx_trip_cost;
  private int discountTextId = R.id.id_co_discount_tx_discount;
  private int discountCostTextId = R.id.id_co_discount_tx_discount_cost;
  private int discountTotalTextId = R.id.id_co_discount_tx_total_from_you;
  private int noDiscountLayoutId = R.id.id_co_ll_none_discount;
  private int noDiscountTextId = R.id.id_co_none_discount_tx_from_you;
  private int costFrameId = R.id.id_co_fl_cost;
  private int taxometerLayoutId = R.id.id_co_ll_taxometer;
  private int routeInfoTextId = R.id.id_co_taxometer_tx_route_info;
  private int routeInfoPlusTextId = R.id.id_co_taxometer_tx_route_info_plus;
  private int distanceTextId = R.id.id_co_taxometer_tx_distance;
  private int distanceUnitTextId = R.id.id_co_taxometer_tx_distance_km;
  private int timeTextId = R.id.id_co_taxometer_tx_time;
  private int timeUnitTextId = R.id.id_co_taxometer_tx_time_min;
  private int idleCaptionTextId = R.id.id_co_taxometer_tx_idle_caption;
  private int idleTextId = R.id.id_co_taxometer_tx_idle;
  private int idleUnitTextId = R.id.id_co_taxometer_tx_idle_min;
  private int winTripLayoutId = R.id.id_co_ll_win_trip;
  private int winTripValueLayoutId = R.id.id_co_ll_win_trip_value;
  private int winTripPrefixTextId = R.id.id_co_win_trip_tx_prefix;
  private int winTripValueTextId = R.id.id_co_win_trip_tx_value;
  private int winTripDescriptionTextId = R.id.id_co_win_trip_tx_description;
  
  public TripCostScreen(AppActivity activity, Controller controller, ScreenStack screenStack,
      View view, FareInfo state, CommandMenuType menuType, int extraButtonViewId,
      int defaultButtonViewId, int infoTextViewId, int discountLayoutViewId, int discountTripViewId,
      int discountTripCostViewId, int discountViewId, int discountCostViewId,
      int discountTotalViewId, int noDiscountLayoutViewId, int noDiscountViewId,
      int costFrameViewId, int taxometerLayoutViewId, int routeInfoViewId, int routeInfoPlusViewId,
      int distanceViewId, int distanceUnitViewId, int timeViewId, int timeUnitViewId,
      int idleCaptionViewId, int idleViewId, int idleUnitViewId, int winTripLayoutViewId,
      int winTripValueLayoutViewId, int winTripPrefixViewId, int winTripValueViewId,
      int winTripDescriptionViewId, int thanksViewId)
  {
    // The int view id parameters are not stored, and the base class gets fixed ids.
    super(activity, controller, screenStack, view, state, menuType, 0, R.id.id_co_default_button, R.id.id_co_extra_button, R.id.id_co_i_text);
  }
  
  private void setTextById(int viewId, String text)
  {
    // Ids of zero or below, missing views and views that are not TextViews are passed over without
    // effect.
    if (viewId > 0)
    {
      View view = this.activity.findViewById(viewId);
      if ((view != null) && ((view instanceof TextView)))
      {
        // Each set also applies the title text size.
        TextSizer.applyTitleTextSize((TextView)view);
        ((TextView)view).setText(text);
      }
    }
  }
  
  /**
   * Sets the view with the given id to GONE (8), so it takes no layout space. Ids of zero or below
   * and missing views are passed over.
   */
  private void hideById(int viewId)
  {
    if (viewId > 0)
    {
      View view = this.activity.findViewById(viewId);
      if (view != null) {
        if ((view instanceof ViewGroup)) {
          ((ViewGroup)view).setVisibility(8);
        } else {
          view.setVisibility(8);
        }
      }
    }
  }
  
  @Override
  public final void onShow()
  {
    // Base class setup runs before this screen's own views.
    super.onShow();
    if (this.defaultButtonId != 0)
    {
      View buttonView = this.activity.findViewById(this.defaultButtonId);
      // The default button is set up only when the view found is a Button.
      if ((buttonView != null) && ((buttonView instanceof Button)))
      {
        TextSizer.applyButtonTextSize((Button)buttonView);
        // The first command from mergeCommands drives the default button, so at least one basic
        // command must exist. This call is outside the try below.
        ItemInfo item = (ItemInfo)mergeCommands(this.basicCommands, null).elementAt(0);
        ((Button)buttonView).setText(item.label);
        ((Button)buttonView).setOnClickListener(new ActionClickListener(this, item));
      }
    }
    if (this.costFrameId != 0)
    {
      View frameView = this.activity.findViewById(this.costFrameId);
      if ((frameView != null) && ((frameView instanceof FrameLayout)))
      {
        FrameLayout layout = (FrameLayout)frameView;
        // The counter is seeded with the fixed amount, and the other arguments are zero or empty.
        this.fare = new TimeCounter((byte)0, "", ((FareInfo)getState()).getFixedAmount().longValue(), "", (byte)0, (byte)0, (byte)0);
        this.fareView = new CounterView(this.navigator, layout.getContext(), layout);
        this.fareView.bind(this.navigator, this.fare, null);
      }
    }
    try
    {
      // A state that is not a FareInfo throws here and goes to the catch, so no block is filled.
      FareInfo info = (FareInfo)getState();
      if (this.titleTextId != 0)
      {
        TextView titleView = (TextView)this.activity.findViewById(this.titleTextId);
        // A missing title view throws here too, which ends in the catch and leaves the later
        // blocks unfilled.
        TextSizer.applyMainTextSize(titleView);
        titleView.setText(info.getTitle());
      }
      // The discount and no-discount blocks are mutually exclusive, chosen by hasSurcharge.
      if (this.discountLayoutId != 0) {
        if (info.hasSurcharge)
        {
          // Captions get a ": " suffix, and their figures go in the separate text views that
          // follow.
          setTextById(this.discountTripTextId, ResourceStore.getString((short)112) + ": ");
          // The trip figure is baseFare plus surcharge, truncated to int. For example, 250.7 + 49.5
          // = 300.2 shows "300", and the next line shows 49.5 as "49".
          setTextById(this.discountTripCostTextId, "" + Double.valueOf(info.baseFare.doubleValue() + info.surcharge.doubleValue()).intValue());
          setTextById(this.discountTextId, ResourceStore.getString((short)113) + ": ");
          setTextById(this.discountCostTextId, "" + info.surcharge.intValue());
          // The total caption gets no figure from this method.
          setTextById(this.discountTotalTextId, ResourceStore.getString((short)114) + ": ");
        }
        else
        {
          hideById(this.discountLayoutId);
        }
      }
      if (this.noDiscountLayoutId != 0) {
        if (!info.hasSurcharge) {
          setTextById(this.noDiscountTextId, ResourceStore.getString((short)115) + ": ");
        } else {
          hideById(this.noDiscountLayoutId);
        }
      }
      if (this.fare != null)
      {
        // The amount is read again from the state, and invalidate redraws the counter view.
        this.fare.value = info.getFixedAmount().longValue();
        this.fareView.invalidate();
      }
      if (this.taxometerLayoutId != 0) {
        if (info.hasTaxometer)
        {
          // longValue truncates, so 12.9 minutes becomes 12.
          long timeValue = info.timeMinutes.longValue();
          long distanceValue = info.distanceKm.longValue();
          // The plus sign needs both truncated figures to be nonzero, while the fields below test
          // the raw doubles with approxEquals. So a distance between 0 and 1 km that approxEquals
          // does not match to 0.0 truncates to 0. That leaves out the " + " while the distance
          // field still shows "0".
          if ((distanceValue != 0L) && (timeValue != 0L)) {
            setTextById(this.routeInfoPlusTextId, " + ");
          } else {
            hideById(this.routeInfoPlusTextId);
          }
          // The route caption is hidden only when approxEquals matches both distance and time to
          // 0.0.
          if ((BinaryUtils.approxEquals(info.distanceKm.doubleValue(), 0.0D)) && (BinaryUtils.approxEquals(info.timeMinutes.doubleValue(), 0.0D))) {
            hideById(this.routeInfoTextId);
          } else {
            setTextById(this.routeInfoTextId, ResourceStore.getString((short)77) + " ");
          }
          if (!BinaryUtils.approxEquals(info.distanceKm.doubleValue(), 0.0D))
          {
            setTextById(this.distanceTextId, "" + info.distanceKm.longValue());
            setTextById(this.distanceUnitTextId, ResourceStore.getString((short)68));
          }
          else
          {
            hideById(this.distanceTextId);
            hideById(this.distanceUnitTextId);
          }
          // timeMinutes fills the time fields and idleMinutes fills the idle fields. Both use
          // unit string 80.
          if (!BinaryUtils.approxEquals(info.timeMinutes.doubleValue(), 0.0D))
          {
            setTextById(this.timeTextId, "" + info.timeMinutes.longValue());
            setTextById(this.timeUnitTextId, ResourceStore.getString((short)80));
          }
          else
          {
            hideById(this.timeTextId);
            hideById(this.timeUnitTextId);
          }
          // Idle time is shown or hidden on its own, even when distance and time are zero.
          if (!BinaryUtils.approxEquals(info.idleMinutes.doubleValue(), 0.0D))
          {
            setTextById(this.idleCaptionTextId, ResourceStore.getString((short)150) + ": ");
            setTextById(this.idleTextId, "" + info.idleMinutes.longValue());
            setTextById(this.idleUnitTextId, ResourceStore.getString((short)80));
          }
          else
          {
            hideById(this.idleCaptionTextId);
            hideById(this.idleTextId);
            hideById(this.idleUnitTextId);
          }
        }
        else
        {
          // Without taxometer data the whole block is hidden.
          hideById(this.taxometerLayoutId);
        }
      }
      if (this.winTripLayoutId != 0) {
        if (info.hasNote)
        {
          if (this.winTripValueLayoutId != 0) {
            // Without a note amount only the value row is hidden, and the description still shows.
            if (info.noteAmount != null)
            {
              // The "{0}" marker is removed from the prefix because the amount goes in its own
              // text view.
              setTextById(this.winTripPrefixTextId, ResourceStore.getString((short)117).replace("{0}", ""));
              setTextById(this.winTripValueTextId, TextFormat.formatDecimal(info.noteAmount.doubleValue(), 2));
            }
            else
            {
              hideById(this.winTripValueLayoutId);
            }
          }
          if (this.winTripDescriptionTextId != 0) {
            setTextById(this.winTripDescriptionTextId, info.note);
          }
        }
        else
        {
          // Without a note the whole note block is hidden.
          hideById(this.winTripLayoutId);
        }
      }
      // Marks the root view for a fresh layout pass after the visibility changes above.
      this.view.forceLayout();
    }
    catch (Exception exception)
    {
      // Errors show a toast with the app name instead of reaching the caller.
      CameraHelper.showErrorToast(BaseApplication.appName, "Ошибка при показе итоговой стоимости заказа", exception);
    }
  }
}
