/*
 * Drives the view for a TaxiMeter state. The constructor links the meter to this screen and queues
 * a first display update. onShow wires up the state button and counter panel. updateDisplay writes
 * the cost, segment type, segment total, price, button text and satellite count into their views.
 * Updates from the meter arrive through onSelected, which posts an UpdateTask to run updateDisplay
 * through the navigator. Clicks on the state button reach updateButtons through
 * ButtonClickListener, and item selection rebuilds the extra commands from the meter's actions.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.commands.CommandMenuType;
import ru.calbeto.app.controller.CommandViewController;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.views.CounterView;
import ru.calbeto.location.GpsTracker;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.order.OrderController;
import ru.calbeto.taxi.driver.app.trackers.Tracker;
import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class TaxiMeterScreen extends CommandViewController implements SelectionListener
{
  /**
   * View ids for the segment-type and segment-total text views; an id of 0 means that view is
   * skipped.
   */
  private int intervalTypeId;
  private int intervalValueId;
  /**
   * The state button's view id, which is also passed to the superclass as the default button.
   */
  private int buttonId;
  /**
   * Created in onShow only when the main view is found; until then updateDisplay skips the price.
   */
  private CounterView infoPanel;

  /**
   * Runs on each click of the state button. It performs the meter's current state code (18 finish,
   * 50 resume), removes the state code from the commands and then rebuilds the command list.
   */
  protected final void updateButtons()
  {
    TaxiMeter meter = (TaxiMeter) state;
    selectCommand(meter.state);
    meter.removeCode(meter.state);
    refreshInfo();
  }

  /**
   * Clears extraCommands before re-adding the meter's actions so entries are not doubled, then
   * asks the navigator to redraw.
   */
  private void refreshInfo()
  {
    extraCommands.clear();
    addCommands(extraCommands, (List)((TaxiMeter) state).getActions());
    navigator.updatePresentation();
  }

  public TaxiMeterScreen(AppActivity appActivity, Controller controller, ScreenStack screenStack, View view,
      TaxiMeter meter, CommandMenuType menuType, int costViewId, int defaultButtonViewId, int extraButtonViewId,
      int infoTextViewId, int intervalTypeViewId, int intervalValueViewId)
  {
    super(appActivity, controller, screenStack, view, meter, menuType, costViewId,
          defaultButtonViewId, extraButtonViewId, infoTextViewId);
    meter.screenAttached = true;
    intervalTypeId = intervalTypeViewId;
    intervalValueId = intervalValueViewId;
    buttonId = defaultButtonViewId;
    // Registering as listener and then calling onSelected posts an UpdateTask, so the views are
    // filled once right after construction.
    meter.listener = this;
    if(meter.listener != null)
      meter.listener.onSelected(meter);
  }

  @Override
  public final void onShow()
  {
    super.onShow();
    // A nonzero buttonId whose view is a Button gets the standard button text size and a click
    // listener that leads to updateButtons.
    if(buttonId != 0)
    {
      View buttonView = activity.findViewById(buttonId);
      if(buttonView != null && (buttonView instanceof Button))
      {
        TextSizer.applyButtonTextSize((Button)buttonView);
        ((Button)buttonView).setOnClickListener(new ButtonClickListener(this));
      }
    }
    if(mainViewId != 0)
    {
      View panelView = activity.findViewById(mainViewId);
      if(panelView != null)
      {
        // This cast throws if the view under mainViewId is not a FrameLayout, and onShow
        // catches nothing.
        FrameLayout frame = (FrameLayout)panelView;
        infoPanel = new CounterView(navigator, activity, frame);
      }
    }
    // The order note becomes the state's title; setViewText below keeps it off the cost view.
    onText(((TaxiMeter)getState()).orderNote);
    updateDisplay((TaxiMeter)getState());
  }

  /**
   * Each view is looked up by id and skipped when its id is 0 or the view is not found. Any
   * exception anywhere in the update is caught and shown as an error toast, so one failing view
   * stops the rest of the update.
   */
  final void updateDisplay(TaxiMeter meter)
  {
    try
    {
      if(titleTextId != 0)
      {
        TextView costView = (TextView) activity.findViewById(titleTextId);
        if(costView != null)
        {
          TextSizer.applyMainTextSize(costView);
          costView.setText(meter.getCostText());
        }
      }
      if(intervalTypeId != 0)
      {
        TextView typeView = (TextView) activity.findViewById(intervalTypeId);
        if(typeView != null)
        {
          TextSizer.applyTitleTextSize(typeView);
          String typeText;
          // Segment types 1 to 5 map to resource strings 153, 152, 155, 154 and 156. No current
          // segment, or any other type, shows "-".
          if(meter.currentSegment != null)
          {
            switch(meter.currentSegment.getType())
            {
            case 5:
              typeText = ResourceStore.getString((short)156);
              break;

            case 1:
              typeText = ResourceStore.getString((short)153);
              break;

            case 2:
              typeText = ResourceStore.getString((short)152);
              break;

            case 3:
              typeText = ResourceStore.getString((short)155);
              break;

            case 4:
              typeText = ResourceStore.getString((short)154);
              break;

            default:
              typeText = "-";
              break;
            }
          } else
            typeText = "-";
          typeView.setText(typeText);
        }
      }
      if(intervalValueId != 0)
      {
        TextView valueView = (TextView) activity.findViewById(intervalValueId);
        if(valueView != null)
        {
          TextSizer.applyTitleTextSize(valueView);
          BuildFlags.isEnabled();
          String valueText;
          if(meter.currentSegment != null)
          {
            // Only one of these totals is used, chosen by the current segment's type; durations
            // are end time minus start time.
            double distance = 0.0D;
            long firstDuration = 0L;
            long thirdDuration = 0L;
            int fifthDuration = 0;
            byte type = meter.currentSegment.getType();
            // sum up the finished segments of the current segment's type
            for(int i = 0; i < meter.segments.size(); i++)
            {
              // Finished segments of other types are skipped, and type 4 adds to none of the
              // totals.
              Tracker segment = (Tracker)meter.segments.elementAt(i);
              if(segment.getType() == type)
              {
                switch(type)
                {
                case 2:
                  distance += segment.seconds;
                  break;

                case 1:
                  firstDuration += segment.endTime - segment.startTime;
                  break;

                case 3:
                  thirdDuration += segment.endTime - segment.startTime;
                  break;

                case 5:
                  fifthDuration += segment.endTime - segment.startTime;
                  break;
                }
              }
            }

            // add the running segment
            switch(type)
            {
            case 2:
              distance += meter.currentSegment.seconds;
              break;

            case 1:
              // The running segment has no end time yet, so its elapsed part is measured against
              // the application's adjusted current time. Example: a start of 60000 and a current
              // time of 90000 add 30000.
              firstDuration += BaseApplication.getInstance().getAdjustedTime() - meter.currentSegment.startTime;
              break;

            case 3:
              thirdDuration += BaseApplication.getInstance().getAdjustedTime() - meter.currentSegment.startTime;
              break;

            case 5:
              fifthDuration += BaseApplication.getInstance().getAdjustedTime() - meter.currentSegment.startTime;
              break;
            }

            // Durations are formatted with TextFormat.formatDuration followed by string 80. The
            // type-2 total uses three decimals followed by string 68. Type 4 and any other type
            // leave the text empty.
            switch(type)
            {
            case 1:
              BuildFlags.isEnabled();
              valueText = (new StringBuilder(String.valueOf(TextFormat.formatDuration(firstDuration, true)))).append(" ").append(ResourceStore.getString((short)80)).toString();
              break;

            case 5:
              valueText = (new StringBuilder(String.valueOf(TextFormat.formatDuration((long)fifthDuration, true)))).append(" ").append(ResourceStore.getString((short)80)).toString();
              break;

            case 2:
              valueText = (new StringBuilder(String.valueOf(TextFormat.formatDecimal(distance, 3)))).append(" ").append(ResourceStore.getString((short)68)).toString();
              break;

            case 3:
              valueText = (new StringBuilder(String.valueOf(TextFormat.formatDuration(thirdDuration, true)))).append(" ").append(ResourceStore.getString((short)80)).toString();
              break;

            default:
              valueText = "";
              break;
            }
          } else
            valueText = "";
          valueView.setText(valueText);
        }
      }
      if(mainViewId != 0 && infoPanel != null)
      {
        // The counter panel shows the meter's total price converted to text by string
        // concatenation.
        infoPanel.setValue((new StringBuilder()).append(meter.getTotalPrice()).toString());
      }
      if(buttonId != 0)
      {
        Button button = (Button) activity.findViewById(buttonId);
        if(button != null)
        {
          TextSizer.applyButtonTextSize(button);
          button.setText(meter.getStateText());
        }
      }
      // The satellite count comes from GpsTracker's static field, not from the meter.
      TextView satellitesView = (TextView)activity.findViewById(R.id.id_tx_satellites);
      if(satellitesView != null)
      {
        satellitesView.setText((new StringBuilder()).append(GpsTracker.satelliteCount).toString());
      }
    }
    catch(Exception e)
    {
      CameraHelper.showErrorToast(BaseApplication.appName, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0438 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440\u0430", e);
    }
  }

  @Override
  public final void refresh()
  {
    super.refresh();
  }

  /**
   * Clears indicators and detaches this screen from the navigator's listeners before
   * OrderController gets the meter's event.
   */
  public final void detach()
  {
    // indicatorMap may be null, so it is cleared only when present.
    if(indicatorMap != null)
      indicatorMap.clear();
    navigator.removeListener(this);
    OrderController.getInstance().onStateEvent(navigator, state);
  }

  @Override
  public final void onItemSelected(int position)
  {
    super.onItemSelected(position);
    // After the superclass handles the selection, the extra commands are rebuilt from the meter's
    // current actions.
    refreshInfo();
  }

  /**
   * An empty override: superclass calls that write text through this method change nothing on
   * screen.
   */
  @Override
  protected final void setViewText(TextView view, String text)
  {
  }

  @Override
  public final void onSelected(TaxiMeter meter)
  {
    // Defers the refresh to the navigator through an UpdateTask instead of touching the views
    // here.
    navigator.runOnScreen(new UpdateTask(this, meter));
  }
}
