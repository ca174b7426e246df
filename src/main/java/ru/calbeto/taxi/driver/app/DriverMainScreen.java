/*
 * Builds each screen of the driver app's main activity by choosing a layout and a controller that
 * fits the requested screen state. refresh either lists four start commands or opens
 * Options_NoResources, depending on ResourceStore.isFlagSet(). showCommand and the show* overrides
 * inherited from ScreenCommandHandler set the content view, build a controller from the view ids,
 * store it in currentScreen and hand it to the state. handleMenuCommand runs the four start-list
 * commands, and getCommandIcon maps a command code to a drawable resource.
 */
package ru.calbeto.taxi.driver.app;

import android.view.View;
import android.widget.ListView;

import java.util.Vector;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.ScreenCommandHandler;
import ru.calbeto.app.adapter.CounterListAdapter;
import ru.calbeto.app.adapter.GridAdapter;
import ru.calbeto.app.adapter.ListItemAdapter;
import ru.calbeto.app.commands.Command;
import ru.calbeto.app.commands.CommandHandler;
import ru.calbeto.app.commands.CommandMenuType;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.settings.SettingsPage;
import ru.calbeto.app.settings.SubmenuOption;
import ru.calbeto.app.controller.AlertViewController;
import ru.calbeto.app.controller.AppViewController;
import ru.calbeto.app.controller.ButtonState;
import ru.calbeto.app.controller.CallbackState;
import ru.calbeto.app.controller.CommandListController;
import ru.calbeto.app.controller.CommandViewController;
import ru.calbeto.app.controller.GridTable;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ListEditor;
import ru.calbeto.app.controller.ListState;
import ru.calbeto.app.controller.RequestFormScreen;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.app.controller.SelectListDialog;
import ru.calbeto.app.controller.SortableItemList;
import ru.calbeto.app.controller.TimedRequestImpl;
import ru.calbeto.app.views.AdapterGridCellsView;
import ru.calbeto.support.misc.NavigationChecker;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.views.CommandMenu;
import ru.calbeto.taxi.driver.app.views.Options_NoResources;
import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * Основной экран состоящий из списка.
 */
public final class DriverMainScreen extends ScreenCommandHandler implements CommandMenuType {

    /**
     * The controller built by the most recent show call in this class. showCommand clears it when
     * a different state is requested, and each layout-building method overwrites it.
     */
    private AppViewController currentScreen;
    AppViewController secondaryScreen;
    /**
     * Created once for this screen and given to every CommandMenu that passes through showCommand,
     * so all such menus share the same result listener.
     */
    private CommandHandler viewListener = new ActionResultListener(this);

    public DriverMainScreen(Controller owner, AppActivity callback) {
        super(owner, callback);
    }

    /**
     * Builds the start screen. When the flag is not set, no layout is inflated here and the
     * activity switches to Options_NoResources instead.
     */
    @Override
    protected final void refresh() {
        // The branches are exclusive: either the disconnected command list is shown, or control
        // moves to the other activity.
        if (ResourceStore.isFlagSet()) {
            callback.setContentView(R.layout.disconnected_list);
            ListView list = (ListView) callback.findViewById(R.id.id_dl_list);
            // The command codes 1 to 4 built here are the same codes that handleMenuCommand
            // switches on. The labels come from ResourceStore by numeric key, and 30007 is also
            // the title of the settings page pushed for code 2.
            Vector<Command> commands = new Vector<Command>();
            commands.add(new Command(1, R.drawable.connect_64, ResourceStore
                    .getString((short) 137)));
            commands.add(new Command(2, R.drawable.settings_64,
                    ResourceStore.getString((short) 30007)));
            commands.add(new Command(3, R.drawable.info_64,
                    ResourceStore.getString((short) 138)));
            commands.add(new Command(4, R.drawable.power_64,
                    ResourceStore.getString((short) 139)));

            ListItemAdapter adapter = new ListItemAdapter(callback, R.layout.list_item_command, R.id.id_lim_image,
                    R.id.id_lim_text, commands, false, null);
            list.setAdapter(adapter);
            // The listener gets the same Vector the adapter shows, so a click position refers to
            // the command at that index.
            list.setOnItemClickListener(new ItemClickListener(DriverMainScreen.this, commands));
        } else {
            // The static field is assigned before openActivity, so it already holds this owner
            // when the new activity is requested.
            Options_NoResources.application = owner;
            callback.openActivity(Options_NoResources.class);
        }
    }

    /**
     * Dispatches on the runtime type of the state. The instanceof checks run in order, and the
     * first match builds its screen and returns. CommandMenu and any unmatched type go to the
     * superclass.
     */
    @Override
    public final void showCommand(ScreenState screen) {
        // The controller is kept only when it already belongs to the requested state. For example,
        // showing the same TaxiMeter state again keeps the old reference until a new controller
        // replaces it. Any other state clears it first.
        if (currentScreen != null && currentScreen.getState() != screen) {
            currentScreen = null;
        }

        // The shared listener is set as the menu's dataSource before the superclass draws it. This
        // branch does not set currentScreen, so after a different state it stays null.
        if (screen instanceof CommandMenu) {
            CommandMenu cmp = (CommandMenu) screen;
            cmp.dataSource = viewListener;
            super.showCommand(screen);
            return;
        }

        // Each of the four special branches follows the order described below. Only the layout,
        // the root view id and the constructor arguments differ.
        if (screen instanceof TaxiMeter) {
            TaxiMeter taxiMeter = (TaxiMeter) screen;
            callback.setContentView(R.layout.taxometer);
            View mChart = callback.findViewById(R.id.taxometer);
            TaxiMeterScreen taxiMeterController = new TaxiMeterScreen(callback, owner, owner.getState(), mChart,
                    taxiMeter, this, R.id.id_tx_current_cost, R.id.id_tx_default_button, R.id.id_tx_extra_button,
                    R.id.id_tx_i_text, R.id.id_tx_current_interval_type, R.id.id_tx_current_interval_value);
            currentScreen = taxiMeterController;

            // Every screen follows the same order. Set the layout, look up views, build the
            // controller, make it current, show it, set the indicators, call owner.pushStatus, and
            // attach the controller to the state last. The state therefore only sees a controller
            // that is fully set up. findViewById is only valid after setContentView, because it
            // searches the current layout.
            taxiMeterController.onShow();
            taxiMeterController.putIndicator(1, R.id.tx_i_img_conn);
            taxiMeterController.putIndicator(2, R.id.tx_i_img_gps);
            owner.pushStatus();
            taxiMeter.setController(taxiMeterController);
            return;
        }

        // The trip cost screen gets its whole set of discount, taxometer and win-trip view ids
        // through the constructor. Any new field in complite_order has to be added to this
        // argument list and to TripCostScreen.
        if (screen instanceof FareInfo) {
            FareInfo costInfo = (FareInfo) screen;
            callback.setContentView(R.layout.complite_order);
            View completeOrderView = callback.findViewById(R.id.complite_order);
            TripCostScreen completeOrderController = new TripCostScreen(callback, owner, owner.getState(),
                    completeOrderView, costInfo, this, R.id.id_co_extra_button, R.id.id_co_default_button,
                    R.id.id_co_i_text, R.id.id_co_ll_discount, R.id.id_co_discount_tx_trip,
                    R.id.id_co_discount_tx_trip_cost, R.id.id_co_discount_tx_discount,
                    R.id.id_co_discount_tx_discount_cost, R.id.id_co_discount_tx_total_from_you,
                    R.id.id_co_ll_none_discount, R.id.id_co_none_discount_tx_from_you, R.id.id_co_fl_cost,
                    R.id.id_co_ll_taxometer, R.id.id_co_taxometer_tx_route_info,
                    R.id.id_co_taxometer_tx_route_info_plus, R.id.id_co_taxometer_tx_distance,
                    R.id.id_co_taxometer_tx_distance_km, R.id.id_co_taxometer_tx_time,
                    R.id.id_co_taxometer_tx_time_min, R.id.id_co_taxometer_tx_idle_caption,
                    R.id.id_co_taxometer_tx_idle, R.id.id_co_taxometer_tx_idle_min, R.id.id_co_ll_win_trip,
                    R.id.id_co_ll_win_trip_value, R.id.id_co_win_trip_tx_prefix, R.id.id_co_win_trip_tx_value,
                    R.id.id_co_win_trip_tx_description, R.id.id_co_thanks_tx);
            currentScreen = completeOrderController;

            completeOrderController.onShow();
            completeOrderController.putIndicator(1, R.id.co_i_img_conn);
            completeOrderController.putIndicator(2, R.id.co_i_img_gps);
            owner.pushStatus();
            costInfo.setController(completeOrderController);
            return;
        }

        if (screen instanceof FareReceiptBuilder) {
            FareReceiptBuilder pricing = (FareReceiptBuilder) screen;
            callback.setContentView(R.layout.order_pricing);
            View pricingView = callback.findViewById(R.id.order_pricing);
            PricingScreen pricingController = new PricingScreen(callback, owner, owner.getState(), pricingView,
                    pricing, this, R.id.id_op_default_button, R.id.id_op_extra_button, R.id.id_op_i_text,
                    R.id.id_op_list, R.layout.list_item_pricing, R.id.text_field_pricing);
            currentScreen = pricingController;

            pricingController.onShow();
            pricingController.putIndicator(1, R.id.op_i_img_conn);
            pricingController.putIndicator(2, R.id.op_i_img_gps);
            owner.pushStatus();
            pricing.setController(pricingController);
            return;
        }

        // The message screen follows the same order as the other special screens.
        if (screen instanceof StandardMessageRequest) {
            StandardMessageRequest messageRequest = (StandardMessageRequest) screen;
            callback.setContentView(R.layout.standart_messages);
            View messageView = callback.findViewById(R.id.standart_messages);
            // Unlike the other controllers here, this one is not given this handler, only the ids
            // of its list, message field and send and cancel buttons.
            StandardMessagesScreen standardMessagesController = new StandardMessagesScreen(callback, owner,
                    owner.getState(), messageView, messageRequest, R.id.id_sm_i_text, R.id.id_sm_message,
                    R.id.id_sm_list, R.id.id_sm_btn_send, R.id.id_sm_btn_cancel, R.layout.list_item_simple,
                    R.id.id_lis_text_field);
            currentScreen = standardMessagesController;

            standardMessagesController.onShow();
            standardMessagesController.putIndicator(1, R.id.sm_i_img_conn);
            standardMessagesController.putIndicator(2, R.id.sm_i_img_gps);
            owner.pushStatus();
            messageRequest.setController(standardMessagesController);
            return;
        }
        // Reached for every state that is not one of the five types checked above.
        super.showCommand(screen);
    }

    /**
     * Shows a command list screen. The list view is passed both as an object and by its id,
     * together with the item layout and the image and text ids that each row uses.
     */
    @Override
    protected final void showCommandsList(ListState screen) {
        callback.setContentView(R.layout.commands_list);
        ListView list = (ListView) callback.findViewById(R.id.id_cmdl_list);
        CommandListController screenController = new CommandListController(callback, owner, owner.getState(), list,
                screen, R.id.id_cmdl_list, R.id.id_cmdl_bottom_button_default, R.id.id_cmdl_i_text,
                R.layout.list_item_command, R.id.id_lim_image, R.id.id_lim_text);
        currentScreen = screenController;

        screenController.onShow();
        screenController.putIndicator(1, R.id.cmdl_i_img_conn);
        screenController.putIndicator(2, R.id.cmdl_i_img_gps);
        owner.pushStatus();
        screen.setController(screenController);
    }

    /**
     * The selector screen puts no connection or GPS indicators, unlike the other list screens. It
     * uses the radio-selector row layout with a positive and a negative button.
     */
    @Override
    protected final void showSelectorList(CallbackState screen) {
        callback.setContentView(R.layout.selector_list);
        ListView list = (ListView) callback.findViewById(R.id.id_sl_list);
        SelectListDialog screenController = new SelectListDialog(callback, owner, owner.getState(), list, screen,
                R.id.id_sl_i_text, R.id.id_sl_list, R.id.id_sl_bottom_button_positive,
                R.id.id_sl_bottom_button_negative, R.layout.list_item_radio_selector, R.id.id_lirs_text,
                R.id.id_lirs_check);
        currentScreen = screenController;
        screenController.onShow();
        owner.pushStatus();
        screen.setController(screenController);

    }

    /**
     * Shows an order-style list. The adapter is cached on the ItemListScreen, so one is built only
     * on the first show, and later shows reuse it together with its state.
     */
    @Override
    protected final void showCustomizingList(ItemListScreen items) {
        callback.setContentView(R.layout.customizing_list);
        // A null adapter means this ItemListScreen has never been shown. The new OrderListAdapter
        // gets both the order row ids and the check row ids, plus the items' kind, so it can
        // produce either kind of row.
        CounterListAdapter listItems = items.getAdapter();
        if (listItems == null) {

            int layout = R.layout.list_item_order;
            int icon = R.id.text_img;
            int caption = R.id.text_field;
            int dinamicField = R.id.text_tag;

            int layoutExt = R.layout.list_item_check;
            int captionExt = R.id.lich_text_field;
            int checkExt = R.id.lich_check_field;

            listItems = new OrderListAdapter(callback, layout, icon, caption, dinamicField, layoutExt, captionExt,
                    checkExt, items.getItems(), items.getKind(), owner);
            items.setAdapter(listItems);
        }
        // Without the listView id in the layout, no adapter is set, but SortableItemList is still
        // built with the null view.
        ListView orderList = (ListView) callback.findViewById(R.id.listView);
        if (orderList != null)
            orderList.setAdapter(listItems);

        int viewId = R.id.listView;
        int iDefault = R.id.id_cl_bottom_button_default;
        int iExtra = R.id.id_cl_bottom_button_extra;
        int iText = R.id.id_cl_i_text;
        // The same adapter instance is given to the controller and to the list view, so changes
        // made through the controller show up in the list.
        CommandViewController screenController = new SortableItemList(callback, owner, owner.getState(), orderList,
                items, this, viewId, iDefault, iExtra, iText, listItems);
        currentScreen = screenController;

        screenController.onShow();
        screenController.putIndicator(1, R.id.cl_i_img_conn);
        screenController.putIndicator(2, R.id.cl_i_img_gps);
        owner.pushStatus();

        items.setController(screenController);
    }

    /**
     * Shows the items as a grid of cells. Unlike the list case, a new GridAdapter is made on every
     * call.
     */
    @Override
    protected final void showCustomizingGrid(TimedRequestImpl items) {

        callback.setContentView(R.layout.grid_cells_view);
        AdapterGridCellsView gridView = (AdapterGridCellsView) callback.findViewById(R.id.grid_cell_layout);
        GridAdapter gridListAdapter = new GridAdapter(callback, R.layout.grid_item, R.id.id_grid_cell_main,
                R.id.id_grid_cell_common_text, items.getItems());
        if (gridView != null) {
            // The column count is read from preference key 91 as a string, with "2" when unset.
            // Integer.valueOf throws NumberFormatException for non-numeric text, so the stored
            // value has to be a plain integer such as "3".
            gridView.setColumnCount(Integer.valueOf(BaseApplication.getInstance().getPreferences()
                    .getString(91, "2")));
            gridView.setAdapter(gridListAdapter);
        }

        CommandViewController cellsController = new GridTable(callback, owner, owner.getState(), gridView, items,
                this, R.id.gridCellsView, R.id.id_gcv_bottom_button_default, R.id.id_gcv_bottom_button_extra,
                R.id.id_gcv_i_text, gridListAdapter);

        currentScreen = cellsController;

        cellsController.onShow();
        cellsController.putIndicator(1, R.id.gcv_i_img_conn);
        cellsController.putIndicator(2, R.id.gcv_i_img_gps);
        owner.pushStatus();
        items.setController(cellsController);
    }

    @Override
    protected final void showOptionsList(SubmenuOption options) {
        callback.setContentView(R.layout.options_list);
        ListView list = (ListView) callback.findViewById(R.id.id_ol_list);
        // The options page sets no indicators.
        SettingsPage listController = new SettingsPage(callback, owner, owner.getState(), list, options,
                R.id.id_ol_list, R.id.id_ol_i_text);
        currentScreen = listController;
        listController.onShow();
        owner.pushStatus();
        options.setController(listController);
    }

    /**
     * Shows an input form in the same customizing_list layout, with the same button and indicator
     * ids as showCustomizingList. The adapter is rebuilt on every show rather than cached on the
     * form.
     */
    @Override
    protected final void showCustomizingInputQuery(RequestFormScreen listForm) {
        callback.setContentView(R.layout.customizing_list);
        // R.layout.input_value_item is passed twice, both as the adapter's base layout and as the
        // row layout, and tvInputName and tvInputValue are the label and value fields inside each
        // row.
        InputValueAdapter adapter = new InputValueAdapter(callback, R.layout.input_value_item, listForm.getFields(),
                R.layout.input_value_item, R.id.tvInputName, R.id.tvInputValue);
        ListView orderList = (ListView) callback.findViewById(R.id.listView);
        if (orderList != null)
            orderList.setAdapter(adapter);

        ListEditor listController = new ListEditor(callback, owner, owner.getState(), orderList, listForm, this,
                R.id.listView, R.id.id_cl_bottom_button_default, R.id.id_cl_bottom_button_extra, R.id.id_cl_i_text,
                adapter);
        currentScreen = listController;
        listController.onShow();
        listController.putIndicator(1, R.id.cl_i_img_conn);
        listController.putIndicator(2, R.id.cl_i_img_gps);
        owner.pushStatus();
        listForm.setController(listController);
    }

    /**
     * Shows a blocking alert with a message, a positive button and a negative button, and it keeps
     * the connection and GPS indicators.
     */
    @Override
    protected final void showTerminalAlert(ButtonState alert) {
        callback.setContentView(R.layout.alert);
        View alertView = callback.findViewById(R.id.alert_view);
        AlertViewController alertController = new AlertViewController(callback, owner, owner.getState(), alertView,
                alert, R.id.id_av_i_text, R.id.id_av_positive_button, R.id.id_av_negative_button, R.id.id_av_message);
        currentScreen = alertController;
        alertController.onShow();
        alertController.putIndicator(1, R.id.av_i_img_conn);
        alertController.putIndicator(2, R.id.av_i_img_gps);
        owner.pushStatus();
        alert.setController(alertController);
    }

    /**
     * Runs the start-list commands built in refresh. Codes 1 to 3 clear pending signals first, and
     * code 4 does not. Unknown codes are ignored.
     */
    final void handleMenuCommand(int code) {
        switch (code) {
            // Clears signals, then tells the owner to set its visible flag.
            case 1:
                TaxiDriverApplication.getInstance().getSignalManager().clearSignals();
                owner.setVisibleFlag(true);
                break;
            // Shows an info message. The title is string 138 and the body is string 235 followed
            // by ": " and a newline and the application version, for example "<label>: \n" plus
            // appVersion.
            case 3:
                TaxiDriverApplication.getInstance().getSignalManager().clearSignals();
                owner.showMessage(ResourceStore.getString((short) 138),
                        (ResourceStore.getString((short) 235) + ": \n" + BaseApplication.appVersion));
                break;
            // Opens the settings page as a pushed model. It is titled with string 30007, the label
            // of command 2 in refresh, and its content comes from the application's
            // createComponent.
            case 2:
                TaxiDriverApplication.getInstance().getSignalManager().clearSignals();
                SubmenuOption screen = new SubmenuOption(ResourceStore.getString((short) 30007),
                        BaseApplication.getInstance().createComponent());
                owner.pushModel(screen, "Настройки приложения");
                break;
            case 4:
                // The owner asks whether to exit when present. With no owner, the activity itself is
                // finished.
                if (owner != null)
                    owner.askExit();
                else
                    callback.finish();
                break;
            default:
        }
    }

    /**
     * Maps a command code to its drawable resource and returns 0 for a null command or a code with
     * no mapping.
     */
    @Override
    public final int getCommandIcon(Command cmd) {
        int icon = 0;
        // Only the low 8 bits of the code are matched. For example, code 504 (0x1F8) becomes 248
        // and gets cmd_change_free_time, -8 also becomes 248, and 256 becomes 0, which has no case
        // and gives 0.
        if (cmd != null)
            switch (cmd.code & 0xff) {

                // utility
                case 22:
                    icon = R.drawable.balance_64;
                    break;
                case 24:
                    icon = R.drawable.cake_for_sale_64;
                    break;
                case 25:
                    icon = R.drawable.last_balance_operations_64;
                    break;

                // navi
                case 152:
                case 153:
                    // The drawable is chosen at each call by
                    // NavigationChecker.isYandexNaviInstalled(), so the icon changes when that app
                    // is installed or removed without any other change.
                    icon = NavigationChecker.isYandexNaviInstalled() ? R.drawable.cmd_ynavi : R.drawable.cmd_ymaps;
                    break;

                case 157:
                    icon = R.drawable.cmd_free_mms;
                    break;
                case 243:
                    icon = R.drawable.cmd_in_place;
                    break;
                case 9:
                    icon = R.drawable.cmd_pause;
                    break;
                case 17:
                    icon = R.drawable.cmd_order_with_client;
                    break;
                case 34:
                    icon = R.drawable.cmd_not_paid;
                    break;
                case 18:
                    icon = R.drawable.cmd_order_complited;
                    break;
                case 11:
                    icon = R.drawable.cmd_border;
                    break;
                case 26:
                    icon = R.drawable.cmd_ask_call_to_client;
                    break;
                case 6:
                    icon = R.drawable.cmd_want_take_order;
                    break;
                case 16:
                    icon = R.drawable.cmd_order_rode;
                    break;
                case 248:
                    icon = R.drawable.cmd_change_free_time;
                    break;
                case 23:
                    icon = R.drawable.cmd_my_booking;
                    break;
                case 251:
                    icon = R.drawable.cmd_booking;
                    break;
                case 255:
                    icon = R.drawable.cmd_get_order_description;
                    break;
                case 21:
                    icon = R.drawable.cmd_warning;
                    break;
                case 31:
                    icon = R.drawable.cmd_i_free;
                    break;
                case 30:
                    icon = R.drawable.cmd_want_select_free_area;
                    break;
                case 8:
                    icon = R.drawable.cmd_change_areas;
                    break;
                case 1:
                    icon = R.drawable.cmd_connected;
                    break;
                case 13:
                    icon = R.drawable.cmd_order_has_left;
                    break;
                case 14:
                    icon = R.drawable.cmd_change_arrive_time;
                    break;
                case 29:
                    icon = R.drawable.cmd_pricing;
                    break;
                case 252:
                    icon = R.drawable.cmd_late;
                    break;
                case 249:
                    icon = R.drawable.cmd_cancel;
                    break;
                case 250:
                    icon = R.drawable.ask_call_64;
                    break;
                case 240:
                // These four codes share one drawable, so all of them look alike in a list.
                case 241:
                case 242:
                case 253:
                    icon = R.drawable.cmd_dismiss;
                    break;
                case 254:
                    icon = R.drawable.cmd_want_back;
                    break;
                case 27:
                    icon = R.drawable.cmd_order_no_client;
                    break;
                case 19:
                    icon = R.drawable.cmd_margins;
                    break;
                case 39:
                    icon = R.drawable.cmd_special_set_manual_cost;
                    break;
                case 28:
                    icon = R.drawable.cmd_add_margins;
                    break;
                case 33:
                    icon = R.drawable.cmd_stay;
                    break;
                case 3:
                    icon = R.drawable.move_online_64;
                    break;
                case 37:
                    icon = R.drawable.send_message_64;
                    break;
                case 38:
                    icon = R.drawable.cmd_remove_margins;
                    break;
                case 245:
                    icon = R.drawable.last_news_64;
                    break;
                case 247:
                    icon = R.drawable.areas_64;
                    break;
                case 246:
                    icon = R.drawable.pretty_areas_64;
                    break;
                case 2:
                    icon = R.drawable.disconnect_64;
                    break;
                default:
                    break;
            }
        // A result of 0 means no icon was mapped, and callers have to handle that value
        // themselves.
        return icon;
    }
}
