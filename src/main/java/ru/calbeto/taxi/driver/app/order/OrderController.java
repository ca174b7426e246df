/*
 * Runs a taxi driver's current order through its stages, builds the screen for each stage, and
 * computes the fare that is shown, printed on the receipt and stored in the order journal. One
 * shared instance from getInstance holds the order parameters, which come from the setters and
 * from onOrderChanged. It tracks the stage in orderState and the metering mode in driverState.
 * Button presses enter handleAction, which checks canProceed and the reply rules, serves the
 * fare-stage menus, and maps button and stage through actionTable to applyOrderAction. Server
 * commands arrive through onDriverMessage. Screen results come back through onStateEvent, and
 * every fare figure is derived by currentFare.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import ru.calbeto.app.Action;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.NumericParamValue;
import ru.calbeto.app.RecordInfo;
import ru.calbeto.app.TaskScheduler;
import ru.calbeto.app.TimeCounter;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ListItem;
import ru.calbeto.app.controller.RequestFormScreen;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.app.controller.SortableItemList;
import ru.calbeto.app.controller.StateEventListener;
import ru.calbeto.app.controller.TimedRequest;
import ru.calbeto.connection.packet.ByteValuePacket;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketListener;
import ru.calbeto.connection.packet.TextMessagePacket;
import ru.calbeto.location.GeoUtils;
import ru.calbeto.location.GpsTracker;
import ru.calbeto.location.MapLauncher;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.Scaler;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.app.FareInfo;
import ru.calbeto.taxi.driver.app.FareReceiptBuilder;
import ru.calbeto.taxi.driver.app.TaxiDriverApplication;
import ru.calbeto.taxi.driver.app.TaxiMeter;
import ru.calbeto.taxi.driver.app.states.OrderState;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import ru.calbeto.taxi.driver.alerts.SignalManager;
import ru.calbeto.taxi.driver.packet.CounterPacket;
import ru.calbeto.taxi.driver.packet.OrderChangeMessage;
import ru.calbeto.taxi.driver.packet.TripleFieldRequest;

public final class OrderController implements StateEventListener, PacketListener {

    /**
     * Set once by setScheduledTime. Its raw offset of the default zone has no daylight-saving part
     * and is subtracted from every server time the class receives.
     */
    private static boolean timeZoneLoaded;
    private static int timeZoneOffset;
    private static String unitLabel = null;
    private static OrderController instance;
    /**
     * A single timer thread shared by the class, on which startRefreshTimer schedules the journal
     * task.
     */
    private static Timer journalTimer = new Timer("Проверка и отправка на сервер журнала выполнения заказа");
    /**
     * Compared case-insensitively with ids in server commands and order changes. reset sets it to
     * an empty string.
     */
    private String orderId;
    // button code, required order state, action to apply
    private byte[][] actionTable = new byte[][]{
            new byte[]{(byte) 13, (byte) 1, (byte) 2},
            new byte[]{(byte) 16, (byte) 2, (byte) 3},
            new byte[]{(byte) 17, (byte) 2, (byte) 4},
            new byte[]{(byte) 17, (byte) 3, (byte) 4},
            new byte[]{(byte) 18, (byte) 4, (byte) 6}
    };
    /**
     * Marks that the limit counter packet has gone out for the current fare stage.
     * applyOrderAction clears it on any action unless limits are on and the order is already at
     * stage 6. onOrderChanged uses it to rebuild the limit screen.
     */
    private boolean actionSent = false;
    /**
     * Maps a button code, as an Integer, to a fresh Flags copy. handleAction reads enabled, which
     * requires a connection, locked, which reports the press to the server, and mode, which picks
     * an offline text.
     */
    private Hashtable replyRules = new Hashtable();
    /**
     * Extras the driver may add on the fare screen. The position of an item in this vector is the
     * key used by the pick menu and by selectedIndex.
     */
    private Vector orderItems = new Vector();
    /**
     * Offline texts keyed by Byte, looked up with a Flags mode when a locked button is pressed
     * without a connection.
     */
    private Hashtable messageTexts = new Hashtable();
    private boolean pending = false;
    private boolean forced = false;
    /**
     * Stage set by the screen builders: 1 by buildTookScreen, 2 by buildArrivedScreen, 3 by the
     * waiting prompt and onArrivalTime, 4 by buildWaitScreen, and 6 by buildFareScreen. 0 means no
     * order.
     */
    private byte orderState = 0;
    /**
     * 0 means not yet decided, 1 waiting without a meter, and 2 riding with a TaxiMeter.
     * resolveState fills it lazily, and onOrderChanged and reset return it to 0.
     */
    private byte driverState = (byte) 0;
    private Vector extras;
    /**
     * A non-null tariff makes the trip metered. The journal stores this as setMetered, and
     * buildWaitScreen creates tripView from it.
     */
    private MeterTariff tariff;
    /**
     * Applied last in currentFare, after tax and before rounding. surchargeAmount keeps the amount
     * it produced on the latest calculation.
     */
    private DiscountTariff surcharge;
    private TimerTask refreshTask;
    /**
     * Moment the client was first taken. canProceed measures the minimum time before finishing
     * from here.
     */
    private long arrivalTime = 0;
    private boolean arrivedNotified = false;
    /**
     * Price of client waiting beyond the grace period, from rateTable. It is added to the fare
     * base in currentFare.
     */
    private double waitingCost;
    /**
     * Billed waiting minutes, either preset through setWaitMinutes or derived from lateness, then
     * rounded to the rateTable step.
     */
    private double waitMinutes;
    private TaxiMeter tripView;
    /**
     * Snapshots of the meter subtotal and cost. savedDiscount is the meter cost that currentFare
     * adds to the fare base.
     */
    private double savedFare;
    private double savedDiscount;
    /**
     * Written by currentFare when a payment bonus applies. It is subtracted wherever the journal
     * price is stored.
     */
    private double bonusAmount = 0.0d;
    private double surchargeAmount;
    private RequestFormScreen tipPrompt;
    private ScreenState currentScreen;
    private ScreenState routeCostPrompt;
    private ScreenState waitingScreen;
    /**
     * Minutes shown as the total on the waiting-cost screen, equal to the grace minutes plus the
     * whole billed minutes.
     */
    private long totalCharge;
    /**
     * Grace minutes, rounded to the rateTable step, that are priced together with the billed
     * minutes.
     */
    private long overtimeMinutes;
    /**
     * Start of a wait without a meter. onStateEvent folds it into waitedMinutes and zeroes it.
     */
    private long waitStart;
    /**
     * Set by setScheduledTime when the scheduled moment is more than five minutes past. While
     * true, action 4 charges no waiting.
     */
    private boolean timeout = false;
    /**
     * Extra waiting time in milliseconds, despite being set from minutes. It starts at 1 ms and
     * grows while the extra-time screen is open.
     */
    private int waitLimit = 1;
    private ScreenState extraTimeScreen;
    /**
     * Price of waitLimit from extraRate. It is added to both the fare base and the tax base in
     * currentFare.
     */
    private double waitCharge = 0.0d;
    /**
     * Moment the extra-time screen opened. The elapsed time since then is added to waitLimit when
     * that screen reports back.
     */
    private long reminderStart = 0;
    /**
     * When true, lateness is measured from scheduledTime instead of the arrival moment reported to
     * onArrivalTime.
     */
    private boolean useServerTime = false;
    /**
     * When true, currentFare starts from baseFare instead of waiting cost plus meter cost, and
     * skips the order extras.
     */
    private boolean feeWaived = false;
    private boolean hasTaxRate;
    /**
     * 0 means taxRate is a fixed amount subtracted from the fare. Any other value means taxRate is
     * a percentage of the tax base.
     */
    private byte taxFlag;
    private double taxRate;
    private String taxLabel;
    /**
     * Whether pointLat and pointLng hold a destination. Button 153 is offered and handled only
     * when it is set.
     */
    private boolean hasCoords;
    /**
     * Whole minutes waited without a meter, accumulated across waiting screens and written to the
     * journal.
     */
    private int waitedMinutes;
    private ScreenState waitingPrompt;
    private ScreenState arrivalPrompt;
    /**
     * Moment waiting charges count from. Zero means onArrivalTime started no charge timer, so
     * action 4 charges nothing.
     */
    private long timerStart;
    private ScreenState arrivedScreen;
    private ScreenState tookScreen;
    /**
     * Holds either the FareInfo screen or the limit list. Action 6 pops it before building a new
     * one, so fare screens do not stack.
     */
    private TimedRequest fareScreen;
    private ItemListScreen pickMenu;
    private ItemListScreen removeMenu;
    private ItemListScreen stopsList;
    /**
     * Extras added by the driver on the fare screen. It is created on the first pick, and
     * saveTripState hands it to the journal and then drops it.
     */
    private Vector extraChanges;
    /**
     * Position in orderItems of the item waiting for a typed value in inputPrompt.
     */
    private int selectedIndex;
    private RequestFormScreen inputPrompt;
    private boolean hasBonus;
    /**
     * Lowest price the driver may type on the price prompt.
     */
    private double minPrice;
    private boolean hasDestinationFlag;
    private boolean hasPayment;
    private String paymentLabel;
    /**
     * Compared with KindConstants.kindZero to choose between a fixed bonus and a percentage of the
     * fare.
     */
    private byte paymentMode;
    private double paymentValue;
    private boolean bonusUsed;
    private boolean limitEnabled;
    private int limitKind;
    private String limitLabel;
    public String infoText;
    String note;
    public int status;
    public double latitude;
    public double longitude;
    public boolean addressEnabled;
    public double pointLat;
    public double pointLng;
    /**
     * Mode and step passed to roundToStep for the final fare, the minimum fare and a typed price.
     */
    private byte roundMode;
    private double roundStep;
    /**
     * Server schedule time with the raw zone offset removed, so it is comparable with
     * getAdjustedTime.
     */
    private long scheduledTime;
    /**
     * Free waiting period in milliseconds, set from minutes by setGraceMinutes.
     */
    private long graceMillis;
    /**
     * Waiting price steps. Its rateStep and inMode also drive the rounding of minutes and the
     * scaling of the extra-time counter.
     */
    private FareStep rateTable;
    private FareStep extraRate;
    private double baseFare;
    /**
     * Lowest fare. When a tax applies, onOrderChanged stores it with the tax taken out, and
     * currentFare never returns less than it unless the price was set by hand.
     */
    private double startPrice;
    private double fixedPrice;

    /**
     * Package-private, so the shared instance normally comes from getInstance. The application is
     * initialised before any resource lookups the builders make.
     */
    OrderController() {
        BaseApplication.getInstance().ensureInitialized();
    }

    /**
     * Decides the metering mode only while driverState is 0 and returns the cached value
     * afterwards. Without a tariff the mode is 1. With a tariff but no location, and not forced,
     * the mode is also 1 and the tariff is discarded, so the trip falls back to unmetered.
     * Otherwise the mode is 2.
     */
    private byte resolveState(Controller controller) {
        if (this.driverState == (byte) 0) {
            if (this.tariff == null) {
                this.driverState = (byte) 1;
            } else if (!this.forced && !controller.isLocationAvailable()) {
                this.driverState = (byte) 1;
                this.tariff = null;
            } else {
                this.driverState = (byte) 2;
            }
        }
        return this.driverState;
    }

    /**
     * Executes one stage action. It builds the screen for that stage, stamps the matching journal
     * time and saves it, pops the screen of the previous stage, and broadcasts the new stage. The
     * result is the screen to show. It is null when the caller should not push anything, either
     * because the screen was pushed here or because the action is unknown.
     */
    private ScreenState applyOrderAction(Controller controller, byte action, OrderState orderType, boolean finishActivity) {
        TextSizer.initialize();
        // An example: with limits on, actionSent true and orderState 6, the flag survives a
        // repeated action 6 and no second counter packet is sent. Any other action resets it.
        this.actionSent = this.limitEnabled && this.actionSent && this.orderState == (byte) 6;
        ScreenState screen;

        switch (action) {
            case (byte) 1:
                // Action 1 is taking the order. It records when the order was taken.
                screen = buildTookScreen();
                this.currentScreen = screen;
                OrderJournal.getInstance().setCreatedAt(BaseApplication.getInstance().getAdjustedTime());
                OrderJournal.getInstance().save();
                controller.broadcast("ru.maxima.taxi.driver", "onorder", "took");
                break;
            case (byte) 2:
                // Action 2 records the pickup time and removes the took screen, if one is on the
                // stack, so only the arrived screen remains.
                screen = buildArrivedScreen();
                this.currentScreen = screen;
                OrderJournal.getInstance().setPickupTime(BaseApplication.getInstance().getAdjustedTime());
                OrderJournal.getInstance().save();
                if (this.tookScreen != null) {
                    orderType.pop(this.tookScreen);
                    this.tookScreen = null;
                }
                controller.broadcast("ru.maxima.taxi.driver", "onorder", "has_left");
                break;
            case (byte) 3: {
                // No charge timer runs until onArrivalTime sets one. Without that call, action 4
                // later charges no waiting.
                this.timerStart = 0;
                Vector items = new Vector();
                Vector hints = new Vector();
                // Setting 3 may replace the default code 17. Code 153 is offered only with
                // destination coordinates and a map application available, and a 0 in the list is
                // skipped.
                collectOptions(3, 17, new int[]{255, (this.hasCoords && OrderController.hasLocationService()) ? 153 : 0, 240, 251, 23, 250, 37, 157, 21, 26}, items, hints);
                this.waitingPrompt = new ItemListScreen(ResourceStore.getString((short) 74), new WarningList(this), null, null, items, hints);
                this.orderState = (byte) 3;
                screen = this.waitingPrompt;
                this.currentScreen = screen;
                OrderJournal.getInstance().setDropTime(BaseApplication.getInstance().getAdjustedTime());
                OrderJournal.getInstance().save();
                // The arrived screen is replaced by the waiting prompt, so it is popped here.
                if (this.arrivedScreen != null) {
                    orderType.pop(this.arrivedScreen);
                    this.arrivedScreen = null;
                }
                controller.broadcast("ru.maxima.taxi.driver", "onorder", "waiting");
                break;
            }
            case (byte) 4: {
                long timerToUse;
                long deltaMs;
                // Only the first action 4 sets the arrival moment, so repeating the action does
                // not restart the minimum-time check in canProceed.
                if (this.arrivalTime == 0) {
                    this.arrivalTime = BaseApplication.getInstance().getAdjustedTime();
                }

                // Waiting is charged only when the schedule has not timed out and a charge timer
                // was started.
                if (!this.timeout && this.timerStart != 0) {
                    if (!this.timeout && this.useServerTime) {
                        timerToUse = this.scheduledTime;
                    } else {
                        timerToUse = this.timerStart;
                    }
                    // deltaMs is negative once the reference moment has passed. For example,
                    // 720000 ms past gives -720000.
                    deltaMs = timerToUse - BaseApplication.getInstance().getAdjustedTime();
                    // Lateness is computed only when the client is more than three minutes (180000
                    // ms) late and no waiting minutes were preset. For example, -200000 plus
                    // 180000 is below zero and qualifies, while -100000 does not.
                    if (deltaMs + 180000 < 0 && BinaryUtils.approxEquals(this.waitMinutes, 0.0d)) {
                        // Only time past the grace period is charged. With graceMillis 300000 and
                        // deltaMs -720000, overtimeMinutes is 5, waitMinutes is 7.0, totalCharge
                        // is 12, and priceFor receives 12 after rounding.
                        if (this.graceMillis + deltaMs < 0 && this.rateTable != null) {
                            // Minutes beyond the grace period are billed, while the grace minutes
                            // themselves are kept separately in overtimeMinutes.
                            long overdue = Math.abs(deltaMs);
                            this.overtimeMinutes = this.graceMillis / 60000L;
                            this.waitMinutes = (overdue - this.graceMillis) / 60000.0d;

                            if (this.rateTable != null) {
                                this.overtimeMinutes =
                                        Double.valueOf(
                                                BinaryUtils.roundToStep(
                                                        this.graceMillis / 60000L, this.rateTable.rateStep, this.rateTable.inMode))
                                                .longValue();
                                this.waitMinutes =
                                        BinaryUtils.roundToStep(this.waitMinutes, this.rateTable.rateStep, this.rateTable.inMode);
                                // Grace and billed minutes are priced together as one sum.
                                this.waitingCost =
                                        this.rateTable.priceFor(this.waitMinutes + this.overtimeMinutes);
                            } else {
                                this.waitingCost = 0.0d;
                            }
                            this.totalCharge = this.overtimeMinutes + Double.valueOf(this.waitMinutes).longValue();
                            // The journal price here excludes the waiting cost, and the grace
                            // minutes are stored with it.
                            OrderJournal.getInstance().setPrice(currentFare() - this.waitingCost);
                            OrderJournal.getInstance().setBonusAmount(this.bonusAmount);
                            OrderJournal.getInstance()
                                    .setGraceMinutes(Double.valueOf(Long.valueOf(this.overtimeMinutes).doubleValue()).intValue());
                            OrderJournal.getInstance().save();
                        } else {
                            // The lateness is still inside the grace period, so any waiting price
                            // is cleared.
                            this.waitMinutes = 0.0d;
                            this.waitingCost = 0.0d;
                        }
                    } else if (!BinaryUtils.approxEquals(this.waitMinutes, 0.0d)) {
                        if (this.rateTable != null) {
                            this.waitingCost = this.rateTable.priceFor(this.waitMinutes);
                            this.waitMinutes =
                                    BinaryUtils.roundToStep(this.waitMinutes, this.rateTable.rateStep, this.rateTable.inMode);
                        } else {
                            this.waitingCost = 0.0d;
                        }

                        // Here totalCharge equals the whole billed minutes, so the grace minutes
                        // written to the journal come out as 0.
                        this.totalCharge = Double.valueOf(this.waitMinutes).intValue();
                        OrderJournal.getInstance().setPrice(currentFare());
                        OrderJournal.getInstance()
                                .setGraceMinutes(Double.valueOf(Long.valueOf(this.totalCharge - Double.valueOf(
                                        this.waitMinutes).intValue()).doubleValue()).intValue());
                        OrderJournal.getInstance().save();
                    }
                    // A positive waiting cost first shows a text screen with the cost and the
                    // minute breakdown. When it is closed, onStateEvent builds the order screen.
                    if (this.waitingCost > 0.0d) {
                        this.routeCostPrompt = ItemListScreen.createTextScreen(ResourceStore.getString((short) 83),
                                new StringBuilder(String.valueOf(ResourceStore.getString((short) 84)))
                                        .append(" - ").append(Double.valueOf(this.waitingCost).intValue()).append(" ")
                                        .append(ResourceStore.getString((short) 60)).append("\n\n")
                                        .append(ResourceStore.getString((short) 85)).append(" - ").append(this.totalCharge)
                                        .append(' ').append(getUnitLabel()).append("\n")
                                        .append(ResourceStore.getString((short) 86)).append(" - ").append(this.overtimeMinutes)
                                        .append(' ').append(getUnitLabel()).append("\n")
                                        .append(ResourceStore.getString((short) 83)).append(" - ")
                                        .append(Double.valueOf(this.waitMinutes).intValue()).append(' ').append(getUnitLabel())
                                        .toString());
                        this.routeCostPrompt.setEventListener(instance);
                        orderType.push(this.routeCostPrompt);
                        screen = this.routeCostPrompt;
                    } else {
                        screen = null;
                    }
                } else {
                    screen = null;
                }
                this.currentScreen = screen;
                // When no cost screen was pushed, the order screen is built at once. When one was
                // pushed, only the meter is started, if the trip is metered.
                if (screen == null) {
                    screen = buildOrderScreen(controller, orderType, finishActivity);
                    this.currentScreen = screen;
                } else if (resolveState(controller) == 2 && this.tripView == null) {
                    createTripView(controller, orderType);
                }

                OrderJournal.getInstance().setReachTime(BaseApplication.getInstance().getAdjustedTime());
                OrderJournal.getInstance().save();
                controller.broadcast("ru.maxima.taxi.driver", "onorder", "with_client");
                break;
            }
            case (byte) 6: {
                boolean tripSaved = false;
                // A metered trip is saved before the fare stage. tripSaved triggers a refresh of
                // the meter screen below.
                if (this.tariff != null && this.tripView != null && this.driverState == 2) {
                    this.saveTripState(false);
                    tripSaved = true;
                }

                if (this.fareScreen != null) {
                    if (orderType != null) {
                        orderType.pop(this.fareScreen);
                    }
                    this.fareScreen = null;
                }

                // With limits on and no meter cost (unmetered, or a meter cost of 0), the fare
                // screen is replaced by a limit list. Button 15 is offered only with a limit label
                // and limitKind other than 2. The handleAction call for button 20 goes straight to
                // the limit branch, because stopsList is now set.
                if (this.limitEnabled && (this.tariff == null || BinaryUtils.approxEquals(this.savedDiscount, 0.0d))) {
                    if (!this.actionSent) {
                        controller.sendPacket(new CounterPacket(0));
                    }
                    this.actionSent = true;
                    ResourceStore.getString((short) 335);
                    ItemListScreen limitScreen = new ItemListScreen(ResourceStore.getString((short) 343), new BufferList(this), null, null,
                            BinaryUtils.filterKnownIds(new int[]{20}),
                            BinaryUtils.filterKnownIds(new int[]{!TextFormat.isNullOrEmpty(this.limitLabel) && this.limitKind != 2 ? 15 : 0}));
                    this.stopsList = limitScreen;
                    this.fareScreen = limitScreen;
                    this.currentScreen = limitScreen;
                    controller.pushModel(this.stopsList, ResourceStore.getString((short) 335));
                    handleAction(controller, 20, null);
                    screen = null;
                } else {
                    // With extra waiting charged, the journal price is refreshed before the fare
                    // screen reads it.
                    if (this.waitCharge > 0.0d) {
                        OrderJournal.getInstance().setPrice(this.currentFare() - this.bonusAmount);
                        OrderJournal.getInstance().setBonusAmount(this.bonusAmount);
                        OrderJournal.getInstance().save();
                    }
                    screen = buildFareScreen(controller);
                    this.currentScreen = screen;

                    OrderJournal.getInstance().setStartTime(BaseApplication.getInstance().getAdjustedTime());
                    OrderJournal.getInstance().save();

                    if (tripSaved && this.waitingScreen instanceof TaxiMeter) {
                        ((TaxiMeter) this.waitingScreen).refresh();
                    }
                }
                controller.broadcast("ru.maxima.taxi.driver", "onorder", "complited");
                break;
            }
            default:
                // Unknown action codes only show a label that contains the code.
                controller.setLabel(TextFormat.formatTemplate(ResourceStore.getString((short) 102), String.valueOf(action)));
                screen = null;
                break;
        }
        // updatePresentation runs after every action, including unknown codes.
        controller.updatePresentation();
        return screen;
    }

    /**
     * Builds the stage-4 screen and clears the screens of the earlier stages. The reach time is
     * stamped only when finishActivity is true. A packet with mode 30 tells the server about the
     * change, but only while online.
     */
    private ScreenState buildOrderScreen(Controller controller, OrderState orderType, boolean finishActivity) {
        ScreenState screen = buildWaitScreen(controller, orderType);
        if (finishActivity) {
            OrderJournal.getInstance().setReachTime(BaseApplication.getInstance().getAdjustedTime());
            OrderJournal.getInstance().save();
        }

        if (this.arrivedScreen != null) {
            orderType.pop(this.arrivedScreen);
            this.arrivedScreen = null;
        }

        if (this.arrivalPrompt != null) {
            orderType.pop(this.arrivalPrompt);
            this.arrivalPrompt = null;
        }
        if (controller.isOnline()) {
            controller.sendPacket(new ByteValuePacket((byte) 30, 0));
        }
        this.currentScreen = screen;
        return screen;
    }

    /**
     * Synchronized lazy creation. Many screens register the static instance as their listener, so
     * it must exist before any screen is built.
     */
    public static final synchronized OrderController getInstance() {
        if (instance == null) {
            instance = new OrderController();
        }
        return instance;
    }

    /**
     * Splits codes into main options (caps) and other options (hints). If the setting returns 0 or
     * defaultValue, the default code goes to caps. For example, with default 17 and a setting of
     * 240, 240 goes to caps, 17 goes to hints, and the alternatives follow without 240. Zero
     * alternatives are placeholders for disabled codes and are dropped. Every code is kept only if
     * isCodeAllowed accepts it.
     */
    private static void collectOptions(int setting, int defaultValue, int[] alternatives, Vector caps, Vector hints) {
        int configured = ((TaxiDriverApplication) BaseApplication.getInstance()).getIntOption(setting);
        boolean customized = configured != 0 && configured != defaultValue;
        BaseApplication application = BaseApplication.getInstance();
        if (application.isCodeAllowed(customized ? configured : defaultValue)) {
            caps.addElement(customized ? configured : defaultValue);
        }

        if (customized && application.isCodeAllowed(defaultValue)) {
            hints.addElement(defaultValue);
        }

        if (alternatives != null) {
            for (int i = 0; i < alternatives.length; ++i) {
                if ((alternatives[i] != 0) && (!customized || (alternatives[i] != configured)) && application.isCodeAllowed(
                        alternatives[i])) {
                    hints.addElement(alternatives[i]);
                }
            }
        }
    }

    /**
     * Opens a one-field numeric form titled with resource 124 and the lowercased message, keyed by
     * alerttype. The submitted value returns through onStateEvent as inputPrompt.
     */
    private void showAlert(Controller controller, ScreenStack stack, int alerttype, String message) {
        Vector params = new Vector();
        params.addElement(new NumericParamValue(alerttype, (byte) 0, message.toLowerCase(), 0));
        this.inputPrompt = new RequestFormScreen(controller, stack,
                new StringBuilder(String.valueOf(ResourceStore.getString((short) 124))).append(": ")
                        .append(message.toLowerCase()).toString(), false, params, false);
        this.inputPrompt.setEventListener(instance);
        controller.pushModel(this.inputPrompt, ResourceStore.getString((short) 124));
    }

    /**
     * Builds the stage-6 fare screen. Code 28 is offered only with order items, 38 only with added
     * extras, and 39 only with a bonus. Java evaluates currentFare() before reading bonusAmount or
     * surchargeAmount, so the subtractions below use the amounts that this same call just
     * refreshed.
     */
    private ScreenState buildFareScreen(Controller controller) {
        if (hasDestinationFlag) {
            BaseApplication.getInstance().getSignalManager().playSound(controller, 14);
        }
        Vector caps = new Vector();
        Vector hints = new Vector();
        collectOptions(6, 31, new int[]{34, 9, 1, (orderItems != null && orderItems.size() > 0) ? 28 : 0, (extraChanges != null && extraChanges.size() > 0) ? 38 : 0, hasBonus ? 39 : 0, 29, 250, 21}, caps, hints);
        ResourceStore.getString((short) 111);
        fareScreen = new FareInfo(caps, hints, null);
        orderState = 6;
        if ((surcharge != null) && !BinaryUtils.approxEquals(surchargeAmount, 0.0d)) {
            ((FareInfo) fareScreen).setSurcharge(Double.valueOf(currentFare() - surchargeAmount), Double.valueOf(surchargeAmount));
        }

        ((FareInfo) fareScreen).setFixedAmount(Double.valueOf(currentFare() - bonusAmount));
        // Meter figures are shown only in mode 2, which is the mode in which buildWaitScreen or
        // action 4 has created tripView.
        if (driverState == (byte) 2) {
            ((FareInfo) fareScreen).setTaxometer(Double.valueOf(tripView.getRoundedDistance()), Double.valueOf(tripView.getBillableMinutes()), Double.valueOf(tripView.getIdleMinutes()));
        }

        if (hasPayment) {
            ((FareInfo) fareScreen).setNote(paymentLabel, (bonusUsed && OrderJournal.getInstance().hasManualPrice()) ? Double.valueOf(bonusAmount) : null);
        }
        currentScreen = fareScreen;
        return fareScreen;
    }

    /**
     * Builds the stage-4 screen. A metered trip gets the TaxiMeter, created once, and mode 2.
     * Otherwise a plain list is built with the two message actions 8 and 248, mode 1, and
     * waitStart stamped so onStateEvent can add the minutes waited.
     */
    private ScreenState buildWaitScreen(Controller controller, OrderState orderType) {
        boolean showNotice;
        String stateNotice;
        if (resolveState(controller) == 0) {
            driverState = 1;
            tariff = null;
            stateNotice = ResourceStore.getString((short) 93);
            showNotice = true;
        } else {
            stateNotice = "";
            showNotice = false;
        }
        if (driverState != 1 && tariff != null) {
            if (tripView == null) {
                createTripView(controller, orderType);
            }
            driverState = 2;
        } else {
            waitStart = BaseApplication.getInstance().getAdjustedTime();
            Hashtable messageMap = new Hashtable();
            messageMap.put(Integer.valueOf(8), ResourceStore.getString((short) 94));
            messageMap.put(Integer.valueOf(248), ResourceStore.getString((short) 95));
            // Refreshes a meter screen left over from a previous stage before the plain list
            // replaces it.
            if (waitingScreen != null && (waitingScreen instanceof TaxiMeter)) {
                waitingScreen.refresh();
            }
            Vector primaryActions = new Vector();
            Vector secondaryActions = new Vector();
            // Unlike the meter screen, this list also offers code 33, which opens the extra-time
            // screen.
            collectOptions(4, 18, new int[]{
                    255, (hasCoords && hasLocationService()) ? 153 : 0, 251, 23, 250, 37, 157, 21, 248, 8, 33
            }, primaryActions, secondaryActions);
            waitingScreen = new ItemListScreen(-1, (byte) 0, 0, ResourceStore.getString((short) 89), new MessageList(this), null, "", messageMap, primaryActions, 0, secondaryActions, false);
            driverState = 1;
            if (showNotice) {
                controller.setHint(TextFormat.formatTemplate(ResourceStore.getString((short) 90), stateNotice));
            }
        }
        orderState = 4;
        currentScreen = waitingScreen;
        return waitingScreen;
    }

    /**
     * Adds the text as a new record at the end of the limit list, using the current size as its
     * position. Empty text, or no limit list, does nothing.
     */
    private void appendStopNote(String text) {
        if ((!TextFormat.isNullOrEmpty(text)) && (stopsList != null)) {
            SortableItemList host = (SortableItemList) stopsList.getController();
            Vector records = new Vector();
            records.add(new RecordInfo(stopsList.getItems().size(), text, stopsList.getItems().size(), 0, 0, "", 0));
            if (host != null) {
                // The shown list is the UI thread's; notices (type 80) arrive on the packet thread.
                BaseApplication.getInstance().getService().runOnScreen(new Action() {
                    @Override
                    public void perform() {
                        host.applyItemUpdates(records);
                    }
                });
            } else {
                stopsList.applyChanges(records);
            }
        }
    }

    /**
     * Builds and pushes the receipt. A hand-set price gets only the price and payment lines.
     * Otherwise the tariff or waiting breakdown is listed, then the extras, then the tax line,
     * then the total. Any exception while building shows an error toast, but the partly built
     * receipt is still pushed.
     */
    private void showSummary(Controller controller) {
        ResourceStore.getString((short) 119);
        Vector receiptHints = BinaryUtils.filterKnownIds(new int[]{7});
        FareReceiptBuilder receiptScreen = new FareReceiptBuilder(receiptHints, null, null);
        try {
            if (OrderJournal.getInstance().hasManualPrice() && (!hasPayment || !bonusUsed)) {
                receiptScreen.addTitleIf(OrderJournal.getInstance().hasManualPrice());
            }
            if (OrderJournal.getInstance().hasManualPrice()) {
                receiptScreen.addConditionalLines(hasPayment, paymentLabel, bonusUsed, Double.valueOf(currentFare()), Double.valueOf(bonusAmount), Double.valueOf(currentFare() - bonusAmount));
            } else {
                if (tariff != null) {
                    receiptScreen.addTariffLines(tariff, Double.valueOf(startPrice), Double.valueOf(tripView.getSubtotal()), Double.valueOf(waitingCost), Double.valueOf(waitMinutes), rateTable,
                            Double.valueOf(tripView.getBillableDistance()), Double.valueOf(tripView.getDistanceFare()), Double.valueOf(tripView.getRoundedDistance()),
                            Double.valueOf(tripView.getBillableTime()), Double.valueOf(tripView.getTimeFare()), Double.valueOf(tripView.getBillableMinutes()),
                            Double.valueOf(tripView.getIdleTime()), Double.valueOf(tripView.getIdleFare()), Double.valueOf(tripView.getIdleMinutes()),
                            Double.valueOf(currentFare()), Double.valueOf(fixedPrice));
                } else {
                    // Integer division truncates to whole minutes. For example, waitLimit 150000
                    // gives 2.
                    receiptScreen.addFareLines(Double.valueOf(startPrice), Double.valueOf(currentFare()), Double.valueOf(minimumFare()), Double.valueOf(waitingCost), Double.valueOf(waitMinutes), rateTable, Double.valueOf(waitCharge), Double.valueOf((double) (waitLimit / 60000)), extraRate, Double.valueOf(fixedPrice));
                }
                // Extras are listed when the fare differs from the minimum fare, or when there is
                // no start price at all.
                if (!BinaryUtils.approxEquals(currentFare(), minimumFare()) || BinaryUtils.approxEquals(startPrice, 0.0d)) {
                    Vector deferredDiscounts = new Vector();
                    Vector percentDiscounts = new Vector();
                    // On metered trips the order extras are listed only if the meter subtotal
                    // differs from the start price.
                    if ((tariff == null || !BinaryUtils.approxEquals(tripView.getSubtotal(), startPrice) || BinaryUtils.approxEquals(startPrice, 0.0d))
                            && extras != null) {
                        Enumeration extraEnum = extras.elements();
                        while (extraEnum.hasMoreElements()) {
                            Tariff extra = (Tariff) extraEnum.nextElement();
                            if (extra instanceof DiscountTariff) {
                                if (((DiscountTariff) extra).kind == 4) {
                                    percentDiscounts.addElement(extra);
                                } else {
                                    deferredDiscounts.addElement(extra);
                                }
                            } else {
                                receiptScreen.addLabeledLine(extra.label, Double.valueOf(extra.amount));
                            }
                        }
                    }
                    if (extraChanges != null) {
                        Enumeration changeEnum = extraChanges.elements();
                        while (changeEnum.hasMoreElements()) {
                            Tariff change = (Tariff) changeEnum.nextElement();
                            if (change instanceof DiscountTariff) {
                                if (((DiscountTariff) change).kind == 4) {
                                    percentDiscounts.addElement(change);
                                } else {
                                    deferredDiscounts.addElement(change);
                                }
                            } else {
                                receiptScreen.addStarredLine(change.label, Double.valueOf(change.amount));
                            }
                        }
                    }
                    // Percentage discounts (kind 4) are printed before the other discounts, in the
                    // same order currentFare applies them.
                    Enumeration percentEnum = percentDiscounts.elements();
                    while (percentEnum.hasMoreElements()) {
                        Tariff pct = (DiscountTariff) percentEnum.nextElement();
                        receiptScreen.addStarredTotal(pct.label, pct.amount);
                    }
                    Enumeration deferredEnum = deferredDiscounts.elements();
                    while (deferredEnum.hasMoreElements()) {
                        Tariff disc = (DiscountTariff) deferredEnum.nextElement();
                        receiptScreen.addStarredItem(disc.label, Double.valueOf(disc.amount));
                    }
                }
                if (hasTaxRate) {
                    StringBuffer taxLine = new StringBuffer();
                    // With taxFlag 0 the rate is printed with the currency word, otherwise with a
                    // percent sign.
                    taxLine.append("\n").append(ResourceStore.getString((short) 113)).append(": ")
                            .append(Double.valueOf(taxRate).intValue())
                            .append(taxFlag == 0 ? ResourceStore.getString((short) 60) : "%").append(" (")
                            .append(taxLabel).append(") ").append("\n\n");
                    receiptScreen.addText(taxLine.toString());
                }

                if (hasPayment) {
                    receiptScreen.addStatusLines(paymentLabel, bonusUsed && OrderJournal.getInstance().hasManualPrice(), Double.valueOf(currentFare()), Double.valueOf(bonusAmount), Double.valueOf(currentFare() - bonusAmount));
                } else {
                    receiptScreen.addCountLine(Double.valueOf(currentFare()));
                }
            }
        } catch (Exception e) {
            CameraHelper.showErrorToast(BaseApplication.appName, ResourceStore.getString((short) 81), e);
        }

        controller.pushModel(receiptScreen, ResourceStore.getString((short) 119));
    }

    /**
     * Creates the meter only once. It becomes tripView, waitingScreen and currentScreen at the
     * same time, and is seeded with the extra waiting time, the minimum cost, the sum of the
     * extras and the waiting cost.
     */
    private void createTripView(Controller controller, OrderState orderType) {
        if (this.tripView == null) {
            Hashtable messageMap = new Hashtable();
            messageMap.put(Integer.valueOf(8), ResourceStore.getString((short) 94));
            messageMap.put(Integer.valueOf(248), ResourceStore.getString((short) 95));
            Vector primary = new Vector();
            Vector secondary = new Vector();
            collectOptions(4, 18, new int[]{255, (this.hasCoords && OrderController.hasLocationService()) ? 153 : 0, 251, 23, 250, 37, 157, 21, 248, 8}, primary, secondary);
            TaxiMeter meter = new TaxiMeter(controller, orderType, this.orderId, this.tariff, primary, secondary, messageMap);
            this.tripView = meter;
            this.waitingScreen = meter;
            this.currentScreen = meter;
            this.tripView.expanded = true;
            this.tripView.setEventListener(instance);
            this.tripView.prependSegment(this.waitLimit);
            this.tripView.setMinimumCost(this.startPrice);
            this.tripView.setExtraCost(totalExtras(false));
            this.tripView.setWaitingCost(this.waitingCost);
        }
    }

    /**
     * Sums the plain extras, then applies the kind-4 discounts and then the other discounts, each
     * on the running total. For example, extras of 100 and 50 with a kind-4 discount whose
     * calculate(150) returns -15 give 135.
     */
    private double totalExtras(boolean flag) {
        Vector deferredDiscounts = new Vector();
        Vector percentDiscounts = new Vector();
        double total;
        if (this.extras != null) {
            Enumeration extraEnum = this.extras.elements();
            total = 0.0;
            while (extraEnum.hasMoreElements()) {
                Tariff extra = (Tariff) extraEnum.nextElement();
                if (extra instanceof DiscountTariff) {
                    if (((DiscountTariff) extra).kind == 4) {
                        percentDiscounts.addElement(extra);
                        continue;
                    }
                    deferredDiscounts.addElement(extra);
                    continue;
                }
                total = extra.amount + total;
            }
        } else {
            total = 0.0;
        }

        Enumeration percentEnum = percentDiscounts.elements();
        while (percentEnum.hasMoreElements()) {
            total += ((DiscountTariff) percentEnum.nextElement()).calculate(total);
        }

        Enumeration deferredEnum = deferredDiscounts.elements();
        while (deferredEnum.hasMoreElements()) {
            total += ((DiscountTariff) deferredEnum.nextElement()).calculate(total);
        }

        return total;
    }

    /**
     * Writes the fare state to the journal. A final save (completed true) runs only once, because
     * it is skipped when the journal is already completed. Intermediate saves always run. The
     * meter figures are snapshotted first, so currentFare uses the current meter cost.
     */
    private void saveTripState(boolean completed) {
        OrderJournal journal = OrderJournal.getInstance();
        if (!journal.isCompleted() || !completed) {
            if (this.tariff != null && this.tripView != null) {
                this.savedFare = this.tripView.getSubtotal();
                this.savedDiscount = this.tripView.getCost();
            }
            journal.setExtraChanges(this.extraChanges);
            journal.setPrice(this.currentFare() - this.bonusAmount);
            journal.setBonusAmount(this.bonusAmount);
            journal.setWaitingCost(this.waitingCost);
            // Grace minutes are totalCharge minus the whole billed minutes. For example, 12 minus
            // 7 stores 5.
            journal.setGraceMinutes(Double.valueOf(Long.valueOf(this.totalCharge - Double.valueOf(this.waitMinutes).intValue()).doubleValue()).intValue());
            journal.setWaitMinutes(Double.valueOf(this.waitMinutes).intValue());
            journal.setMetered(this.tariff != null);
            journal.setMeterFare(this.savedFare);
            // Converts the extra waiting time to minutes, rounded by the extraRate step when one
            // is set.
            journal.setWaitLimitMinutes(
                    Double.valueOf((this.extraRate != null) ? BinaryUtils.roundToStep(this.waitLimit / 60000.0, this.extraRate.rateStep, this.extraRate.inMode) : this.waitLimit / 60000.0)
                            .intValue());
            journal.setWaitedMinutes(this.waitedMinutes);
            if (this.tariff != null && this.tripView != null) {
                journal.setBillableTime(this.tripView.getBillableTime());
                journal.setBillableDistance(this.tripView.getBillableDistance());
                journal.setIdleTime(this.tripView.getIdleTime());
            }
            journal.setBaseFare(this.baseFare);
            this.extraChanges = null;
            if (completed) {
                journal.setCompleted(true);
            }
            journal.save();
            // The journal is sent when due, and completed tells it whether this is the final save.
            journal.sendIfDue(completed);
        }
    }

    /**
     * Fare calculation. The base is waiting cost plus meter cost, or baseFare when the fee is
     * waived, plus waitCharge. Plain extras and the driver's added extras are added, then
     * percentage discounts and then other discounts are applied. The tax is subtracted next, the
     * surcharge is added, the result is raised to startPrice if lower, and it is rounded. A
     * hand-set price replaces all of this.
     */
    private double currentFare() {
        double result;
        if (!OrderJournal.getInstance().hasManualPrice()) {
            double total = (!this.feeWaived ? this.waitingCost + this.savedDiscount : this.baseFare) + this.waitCharge;
            Vector deferredDiscounts = new Vector();
            Vector percentDiscounts = new Vector();
            if (!this.feeWaived && this.extras != null) {
                Enumeration extraEnum = this.extras.elements();
                while (extraEnum.hasMoreElements()) {
                    Tariff extra = (Tariff) extraEnum.nextElement();
                    if (extra instanceof DiscountTariff) {
                        if (((DiscountTariff) extra).kind == 4) {
                            percentDiscounts.addElement(extra);
                        } else {
                            deferredDiscounts.addElement(extra);
                        }
                    } else {
                        total = extra.amount + total;
                    }
                }
            }

            if (this.extraChanges != null) {
                Enumeration changeEnum = this.extraChanges.elements();
                while (changeEnum.hasMoreElements()) {
                    Tariff change = (Tariff) changeEnum.nextElement();
                    if (change instanceof DiscountTariff) {
                        if (((DiscountTariff) change).kind == 4) {
                            percentDiscounts.addElement(change);
                        } else {
                            deferredDiscounts.addElement(change);
                        }
                    } else {
                        total = change.amount + total;
                    }
                }
            }

            Enumeration percentEnum = percentDiscounts.elements();
            while (percentEnum.hasMoreElements()) {
                total += ((DiscountTariff) percentEnum.nextElement()).calculate(total);
            }

            Enumeration deferredEnum = deferredDiscounts.elements();
            while (deferredEnum.hasMoreElements()) {
                total += ((DiscountTariff) deferredEnum.nextElement()).calculate(total);
            }

            if (hasTaxRate) {
                // Tax base: the meter cost, unless waived, plus waitCharge plus the non-discount
                // items whose active flag is false. The waiting cost is left out.
                double taxBase = (!this.feeWaived ? this.savedDiscount : 0.0) + this.waitCharge;

                if (this.extras != null) {
                    Enumeration extraEnum = this.extras.elements();
                    while (extraEnum.hasMoreElements()) {
                        Tariff extra = (Tariff) extraEnum.nextElement();
                        if (!extra.active && !(extra instanceof DiscountTariff)) {
                            taxBase = extra.amount + taxBase;
                        }
                    }
                }

                if (this.extraChanges != null) {
                    Enumeration changeEnum = this.extraChanges.elements();
                    while (changeEnum.hasMoreElements()) {
                        Tariff change = (Tariff) changeEnum.nextElement();
                        if (!change.active && !(change instanceof DiscountTariff)) {
                            taxBase += change.amount;
                        }
                    }
                }

                // For example, with taxFlag 1, taxRate 10 and a tax base of 230, 23 is subtracted.
                // With taxFlag 0, taxRate itself is subtracted.
                total -= taxFlag == 0 ? taxRate : BinaryUtils.roundToStep(taxRate * taxBase / 100.0, 1.0, 0);
            }

            if (surcharge != null) {
                surchargeAmount = surcharge.calculate(total);
                total += surchargeAmount;
            }

            // For example, a total of 257 with startPrice 300 is raised to 300 before rounding.
            result = BinaryUtils.roundToStep(total < startPrice ? startPrice : total, roundStep, roundMode);
        } else {
            result = OrderJournal.getInstance().getManualPrice();
        }

        // The bonus is computed only for a hand-set price. A fixed mode gives paymentValue, and
        // otherwise it is a percentage. For example, 10 percent of 400 gives 40. The bonus is
        // capped at the fare.
        if (hasPayment && bonusUsed && OrderJournal.getInstance().hasManualPrice()) {
            bonusAmount = paymentMode == KindConstants.kindZero ? paymentValue : paymentValue * result / 100.0;
            if (bonusAmount > result) {
                bonusAmount = result;
            }
        }

        return result;
    }

    private double minimumFare() {
        return BinaryUtils.roundToStep(this.startPrice, this.roundStep, this.roundMode);
    }

    /**
     * Cached after the first non-empty lookup. The lookup is repeated while the value is empty.
     */
    private static String getUnitLabel() {
        if (TextFormat.isNullOrEmpty(unitLabel)) {
            unitLabel = ResourceStore.getString((short) 80);
        }
        return unitLabel;
    }

    /**
     * True when the waiting table charges anything at all, either per unit or as a base fare.
     */
    private boolean hasRoute() {
        return this.rateTable != null && (!BinaryUtils.approxEquals(this.rateTable.perUnit, 0.0d) || !BinaryUtils.approxEquals(this.rateTable.baseFare, 0.0d));
    }

    /**
     * Builds the stage-2 screen. If the scheduled time is still ahead, a countdown to it is
     * followed by a counter that starts at 1 ms. If it has passed, a single counter starts from
     * the time already passed. For example, 120000 ms late starts it at 120000. The first vector
     * filled by collectOptions is passed first to ItemListScreen, as in the other builders.
     */
    private ScreenState buildArrivedScreen() {
        Vector timers = new Vector();
        String title = "\n" + ResourceStore.getString((short) 109) + " " + TextFormat.formatTime(true, this.scheduledTime);
        long remaining = this.scheduledTime - BaseApplication.getInstance().getAdjustedTime();
        if (remaining >= 0) {
            TimeCounter waitCounter = new TimeCounter((byte) 1, ResourceStore.getString((short) 103), remaining, title, (byte) 0, (byte) 1, (byte) 0);
            waitCounter.addEvent((byte) 4, Integer.valueOf(1));
            waitCounter.addEvent((byte) 2, null);
            timers.addElement(waitCounter);
            timers.addElement(new TimeCounter((byte) 1, ResourceStore.getString((short) 107), 1L, title, (byte) 3, (byte) 0, (byte) 1));
        } else {
            timers.addElement(new TimeCounter((byte) 1, ResourceStore.getString((short) 107), Math.abs(remaining), title, (byte) 0, (byte) 0, (byte) 1));
        }

        Vector primary = new Vector();
        Vector secondary = new Vector();
        collectOptions(2, 16, new int[]{255, (this.addressEnabled && OrderController.hasLocationService()) ? 152 : 0, 252, 17, 253, 251, 23, 26, 157, 250, 37, 21}, secondary, primary);
        this.arrivedScreen = new ItemListScreen(ResourceStore.getString((short) 108), null, timers, null, secondary, primary);
        ((ItemListScreen) this.arrivedScreen).expanded = true;
        this.orderState = 2;
        this.currentScreen = this.arrivedScreen;
        return this.arrivedScreen;
    }

    /**
     * Builds the stage-1 screen with the same timers as the arrived screen, but with the options
     * of setting 1 and default 13.
     */
    private ScreenState buildTookScreen() {
        Vector timers = new Vector();
        String title = "\n" + ResourceStore.getString((short) 109) + " " + TextFormat.formatTime(true, this.scheduledTime);
        long remaining = this.scheduledTime - BaseApplication.getInstance().getAdjustedTime();
        if (remaining >= 0L) {
            TimeCounter tc = new TimeCounter((byte) 1, ResourceStore.getString((short) 103), remaining, title, (byte) 0, (byte) 1, (byte) 0);
            tc.addEvent((byte) 4, Integer.valueOf(1));
            tc.addEvent((byte) 2, null);
            timers.addElement(tc);
            timers.addElement(new TimeCounter((byte) 1, ResourceStore.getString((short) 107), 1L, title, (byte) 3, (byte) 0, (byte) 1));
        } else {
            timers.addElement(new TimeCounter((byte) 1, ResourceStore.getString((short) 107), Math.abs(remaining), title, (byte) 0, (byte) 0, (byte) 1));
        }
        Vector primary = new Vector();
        Vector secondary = new Vector();
        collectOptions(1, 13, new int[]{
                255, (this.addressEnabled && OrderController.hasLocationService()) ? 152 : 0, 252, 241, 251, 23, 250, 37, 157, 21, 26
        }, primary, secondary);
        this.tookScreen = new ItemListScreen(ResourceStore.getString((short) 110), null, timers, null, primary, secondary);
        ((ItemListScreen) this.tookScreen).expanded = true;
        this.orderState = 1;
        this.currentScreen = this.tookScreen;
        return this.tookScreen;
    }

    /**
     * Stores the fare after a change to the extras, with the bonus taken out, and persists the
     * journal.
     */
    private void pushFareUpdate() {
        OrderJournal.getInstance().setPrice(currentFare() - bonusAmount);
        OrderJournal.getInstance().setBonusAmount(bonusAmount);
        OrderJournal.getInstance().setExtraChanges(extraChanges);
        OrderJournal.getInstance().save();
    }

    /**
     * True when a map application is present. It gates the route buttons 152 and 153.
     */
    private static boolean hasLocationService() {
        return MapLauncher.checkMapAppsInstalled(true, true) || MapLauncher.isProgorodInstalled();
    }

    /**
     * Picks the screen for restoring an order stack by its type. Type 2 goes to the arrived screen
     * and type 0 to the took screen. Any other type is replayed through applyOrderAction and then
     * offered to the journal for sending.
     */
    public final ScreenState selectScreen(Controller controller, OrderState orderType) {
        ScreenState result;
        boolean isArrivalState = (orderType.getOrderType() != (byte) 0) && (orderType.getOrderType() == (byte) 2);
        if (isArrivalState) {
            orderState = 2;
            controller.broadcast("ru.maxima.taxi.driver", "onorder", "has_left");
            result = buildArrivedScreen();
        } else if (orderType.getOrderType() != 0) {
            result = applyOrderAction(controller, orderType.getOrderType(), orderType, true);
            OrderJournal.getInstance().checkAndSend();
        } else {
            orderState = 1;
            controller.broadcast("ru.maxima.taxi.driver", "onorder", "took");
            result = buildTookScreen();
        }
        return result;
    }

    public final void setRoundMode(byte roundMode) {
        this.roundMode = roundMode;
    }

    public final void setTaxRate(byte taxFlag, double taxRate, String taxLabel) {
        hasTaxRate = true;
        this.taxFlag = taxFlag;
        this.taxRate = taxRate;
        this.taxLabel = taxLabel;
    }

    public final void setRoundStep(double roundStep) {
        this.roundStep = roundStep;
    }

    public final void setStartPrice(double fixedPrice, double startPrice) {
        this.startPrice = startPrice;
        this.fixedPrice = fixedPrice;
    }

    /**
     * Stored in milliseconds. For example, 5 minutes becomes 300000.
     */
    public final void setGraceMinutes(int minutes) {
        this.graceMillis = minutes * 60 * 1000;
    }

    /**
     * The incoming value carries the zone offset, so the offset is removed to compare it with
     * getAdjustedTime. For example, a moment 600000 ms past exceeds the 300000 ms allowance and
     * sets timeout, while 200000 ms past does not.
     */
    public final void setScheduledTime(long value) {
        if (!timeZoneLoaded) {
            timeZoneOffset = TimeZone.getDefault().getRawOffset();
            timeZoneLoaded = true;
        }
        this.scheduledTime = value - timeZoneOffset;
        long now = BaseApplication.getInstance().getAdjustedTime();
        if ((this.scheduledTime + 300000) < now) {
            this.timeout = true;
        }
    }

    public final void setNote(String value) {
        this.note = value;
    }

    public final void setPayment(String label, byte mode, double value, boolean allowed, int bonusKind) {
        this.hasPayment = true;
        this.paymentLabel = label;
        this.paymentMode = mode;
        this.paymentValue = value;
        this.bonusUsed = allowed;
    }

    /**
     * Integer keys are narrowed to Byte, the type handleAction uses for the lookup with
     * flags.mode. A null map just leaves the table empty.
     */
    public final void setMessageTexts(Hashtable messages) {
        this.messageTexts.clear();
        if (messages != null) {
            for (Map.Entry entry : (Set<Map.Entry>) messages.entrySet()) {
                byte op = ((Integer) entry.getKey()).byteValue();
                String text = (String) entry.getValue();
                this.messageTexts.put(new Byte(op), text);
            }
        }
    }

    /**
     * Replaces all rules. Each option is copied into a new Flags keyed by its code widened to int,
     * and a null vector leaves no rules.
     */
    public final void setReplyRules(Vector options) {
        this.replyRules.clear();
        if (options != null) {
            Enumeration e = options.elements();
            while (e.hasMoreElements()) {
                Flags option = (Flags) e.nextElement();
                byte mode = option.code;
                Flags flags = new Flags(option.enabled, option.locked, option.mode);
                this.replyRules.put((int) mode, flags);
            }
        }
    }

    /**
     * Handles a stage command from the server. Without an order stack, or without an order, it
     * answers with type 3. For another order id it answers with type 2. Command 6 during a metered
     * stage 4 is passed to the meter's finishTrip, and everything else goes through
     * applyOrderAction.
     */
    public final void onDriverMessage(Controller controller, byte command, String requestedOrderId) {
        ScreenStack queue = controller.getState();
        if ((!(queue instanceof OrderState)) || (this.orderState == 0)) {
            controller.sendPacket(new TripleFieldRequest((byte) 3, this.orderId, this.orderState));
            return;
        }
        if (!this.orderId.equalsIgnoreCase(requestedOrderId)) {
            controller.sendPacket(new TripleFieldRequest((byte) 2, this.orderId, this.orderState));
            return;
        }
        if ((this.orderState == 4) && (this.tariff != null) && (this.tripView != null) && (command == (byte) 6)) {
            this.tripView.finishTrip();
        } else {
            applyOrderAction(controller, command, (OrderState) queue, true);
        }
    }

    /**
     * A positive messageCode replaces the text with that resource. The text is also added to the
     * limit list, if one exists. Command 2 plays sound 5 and starts signal 0, command 3 shows a
     * hint and plays sound 5, and other commands do nothing more.
     */
    public final void showMessage(Controller controller, int command, int messageCode, String defaultText) {
        if (messageCode > 0) {
            defaultText = ResourceStore.getString((short) messageCode);
        }
        appendStopNote(defaultText);
        switch (command) {
            case 2:
                ((SignalManager) BaseApplication.getInstance().getSignalManager()).playSound(controller, 5, true, true);
                ((SignalManager) BaseApplication.getInstance().getSignalManager()).startSignal(0);
                break;
            case 3:
                controller.setHint(defaultText);
                ((SignalManager) BaseApplication.getInstance().getSignalManager()).playSound(controller, 5, true, true);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the waiting timers once per order, only at stage 3 with an order stack. The arrival
     * moment becomes timerStart, and delta is its distance from now. The charge timers are shown
     * only when the waiting table charges anything and either server time is off, or the grace
     * period is non-negative and the client is less than three minutes late.
     */
    public final void onArrivalTime(Controller controller, ScreenStack backstackManager, long time) {
        if ((!(backstackManager instanceof OrderState)) || this.arrivedNotified || (this.orderState != 3)) {
            return;
        }
        this.arrivedNotified = true;
        // Like setScheduledTime, the raw zone offset is removed from the server time.
        long arrival = time - timeZoneOffset;
        Vector timers = new Vector();
        this.timerStart = BaseApplication.getInstance().getAdjustedTime();
        if (this.useServerTime) {
            arrival = this.scheduledTime;
        }
        long delta = arrival - this.timerStart;
        this.timerStart = arrival;
        if (!this.useServerTime && this.hasRoute() || this.hasRoute() && this.graceMillis >= 0 && 180000 + delta > 0) {
            // Arrival still ahead: a countdown to it, then the full grace countdown, then a
            // counter from 1 ms.
            if (delta > 0) {
                TimeCounter waitCounter = new TimeCounter((byte) 1, ResourceStore.getString((short) 103), delta, "", (byte) 0, (byte) 1, (byte) 0);
                waitCounter.addEvent((byte) 4, Integer.valueOf(1));
                waitCounter.addEvent((byte) 2, null);
                timers.addElement(waitCounter);
                TimeCounter graceCounter = new TimeCounter((byte) 1, ResourceStore.getString((short) 86), this.graceMillis, "", (byte) 3, (byte) 1, (byte) 0);
                graceCounter.addEvent((byte) 4, Integer.valueOf(2));
                graceCounter.addEvent((byte) 2, null);
                timers.addElement(graceCounter);
                timers.addElement(new TimeCounter((byte) 1, ResourceStore.getString((short) 104), 1L, "", (byte) 3, (byte) 0, (byte) 1));
            } else {
                // Arrival already passed: the grace left is graceMillis plus delta. For example,
                // 300000 minus 120000 leaves 180000. Once grace has run out, the counter starts
                // from the overrun instead.
                TimeCounter graceCounter = new TimeCounter((byte) 1, ResourceStore.getString((short) 86),
                        ((this.graceMillis + delta) > 0) ? (delta + this.graceMillis) : 1L, "", (byte) 0, (byte) 1, (byte) 0);
                graceCounter.addEvent((byte) 4, Integer.valueOf(1));
                graceCounter.addEvent((byte) 2, null);
                timers.addElement(graceCounter);
                timers.addElement(new TimeCounter((byte) 1, ResourceStore.getString((short) 104),
                        ((this.graceMillis + delta) > 0) ? 1L : Math.abs(delta + this.graceMillis), "", (byte) 3, (byte) 0, (byte) 1));
            }
        } else {
            // Without charge timers, timerStart is zeroed so action 4 bills no waiting.
            this.timerStart = 0;
            timers.addElement(new TimeCounter((byte) 1, ResourceStore.getString((short) 105), 1L, "", (byte) 0, (byte) 0, (byte) 1));
        }

        Vector caps = new Vector();
        Vector hints = new Vector();
        collectOptions(3, 17, new int[]{255, (this.hasCoords && OrderController.hasLocationService()) ? 153 : 0, 240, 251, 23, 250, 37, 157, 21, 26}, caps, hints);
        this.arrivalPrompt = new ItemListScreen(ResourceStore.getString((short) 74), null, timers, null, caps, hints);
        this.currentScreen = this.arrivalPrompt;
        ((ItemListScreen) this.arrivalPrompt).expanded = true;
        this.orderState = 3;
        this.currentScreen = this.arrivalPrompt;
        this.currentScreen = this.arrivalPrompt;
        // The waiting prompt from action 3 is replaced by this timer screen.
        if (this.waitingPrompt != null) {
            backstackManager.pop(this.waitingPrompt);
            this.waitingPrompt = null;
        }
        controller.updatePresentation();
    }

    @Override
    public final void onStateEvent(Controller controller, ScreenState requestFormScreen) {
        if ((this.routeCostPrompt != null) && (requestFormScreen == this.routeCostPrompt)) {
            // Closing the waiting-cost screen builds the stage-4 screen and forgets the cost
            // screen.
            this.currentScreen = this.buildOrderScreen(controller, (OrderState) this.routeCostPrompt.getStack(), true);
            controller.updatePresentation();
            this.routeCostPrompt = null;
        } else if ((this.orderState == 6) && (requestFormScreen == this.pickMenu)) {
            boolean added;
            // Items of kind 0, 3 and 4 are added as copies at once. Kinds 1 and 2 ask for a value
            // through showAlert first and are added when inputPrompt reports back. Other kinds are
            // ignored. An empty selection, or a count of 7, adds nothing.
            if (!TextFormat.isNullOrEmpty(this.pickMenu.getSelectedKey()) && this.pickMenu.getCount() != 7) {
                if (this.extraChanges == null) {
                    this.extraChanges = new Vector();
                }
                Tariff item = (Tariff) this.orderItems.elementAt(Integer.parseInt(this.pickMenu.getSelectedKey()));
                if (item.kind != 0) {
                    if (item.kind == 1) {
                        this.selectedIndex = Integer.parseInt(this.pickMenu.getSelectedKey());
                        this.showAlert(controller, requestFormScreen.getStack(), item.index, ResourceStore.getString((short) 121));
                        added = false;
                    } else if (item.kind == 2) {
                        this.selectedIndex = Integer.parseInt(this.pickMenu.getSelectedKey());
                        this.showAlert(controller, requestFormScreen.getStack(), item.index, ResourceStore.getString((short) 120));
                        added = false;
                    } else if (item.kind != 4 && item.kind != 3) {
                        added = false;
                    } else {
                        this.extraChanges.addElement(item.copy());
                        added = true;
                    }
                } else {
                    this.extraChanges.addElement(item.copy());
                    added = true;
                }
            } else {
                added = false;
            }
            // The menu is dropped after one use, so the next press of 28 builds a fresh one from
            // orderItems.
            this.pickMenu.setEventListener((StateEventListener) null);
            this.pickMenu = null;
            if (added) {
                this.pushFareUpdate();
            }
            requestFormScreen.getStack();
            this.currentScreen = this.buildFareScreen(controller);
            controller.updatePresentation();
        } else if ((this.orderState == 6) && (requestFormScreen == this.removeMenu)) {
            boolean removed = false;
            if (!TextFormat.isNullOrEmpty(this.removeMenu.getSelectedKey()) && this.removeMenu.getCount() != 7) {
                // The list key is the Tariff index, and only the first extra with that index is
                // removed. The journal is rewritten whenever a key was chosen, even if nothing
                // matched.
                int removedIndex = Integer.parseInt(this.removeMenu.getSelectedKey());
                if (this.extraChanges != null && this.extraChanges.size() > 0) {
                    for (int i = 0; i < this.extraChanges.size(); i++) {
                        if (((Tariff) this.extraChanges.elementAt(i)).index == removedIndex) {
                            this.extraChanges.removeElementAt(i);
                            break;
                        }
                    }
                }
                removed = true;
            }
            this.removeMenu = null;
            if (removed) {
                this.pushFareUpdate();
            }
            requestFormScreen.getStack();
            this.currentScreen = this.buildFareScreen(controller);
            controller.updatePresentation();
        } else if ((this.orderState == 6) && (requestFormScreen == this.inputPrompt)) {
            if (this.inputPrompt.isSubmitted()) {
                // A copy of the selected item is priced with the typed number. If parsing or
                // calculate fails, a toast is shown and nothing is added, but the journal is still
                // rewritten.
                ZoneTariff zoneTariff = (ZoneTariff) ((ZoneTariff) this.orderItems.elementAt(this.selectedIndex)).copy();
                try {
                    zoneTariff.calculate(Double.parseDouble((String) this.inputPrompt.getFirstValue(0)));
                    this.extraChanges.addElement(zoneTariff);
                } catch (Exception e) {
                    CameraHelper.showErrorToast(BaseApplication.appName, ResourceStore.getString((short) 122), e);
                }
                this.pushFareUpdate();
                requestFormScreen.getStack();
                this.currentScreen = this.buildFareScreen(controller);
            }
            controller.updatePresentation();
        } else if ((requestFormScreen == this.waitingScreen) && (this.tripView == null)) {
            // Adds whole minutes since waitStart. For example, 150000 ms adds 2. Zeroing waitStart
            // ensures that interval is counted only once.
            if (this.waitStart != 0) {
                this.waitedMinutes = (int) (this.waitedMinutes + (BaseApplication.getInstance().getAdjustedTime() - this.waitStart) / 60000L);
                this.waitStart = 0;
            }
        } else if ((this.orderState == 4) && (requestFormScreen == this.tripView)) {
            // When the meter finishes at stage 4, the trip is saved and, unless the limit counter
            // was already sent, treated as a press of button 18.
            if (this.tripView != null) {
                this.saveTripState(false);
            }
            if (!this.actionSent) {
                this.handleAction(controller, 18, requestFormScreen.getStack());
            }
        } else if (requestFormScreen == this.extraTimeScreen) {
            // Adds the time the extra-time screen was open, in milliseconds, and reprices it with
            // extraRate. A non-positive total clears the charge.
            this.waitLimit = (int) (this.waitLimit + (BaseApplication.getInstance().getAdjustedTime() - this.reminderStart));
            if (this.extraRate != null) {
                double minutes = this.waitLimit / 60000.0;
                if (minutes > 0.0) {
                    this.waitCharge = this.extraRate.priceFor(minutes);
                } else {
                    this.waitCharge = 0.0;
                }
            }
        } else if (requestFormScreen == this.tipPrompt) {
            // Handles the hand-typed price. Text that fails to parse counts as 0, and the value is
            // rounded like the fare before it is compared with minPrice. Cancelling just rebuilds
            // the fare screen.
            if (((RequestFormScreen) requestFormScreen).isSubmitted()) {
                Object value = ((RequestFormScreen) requestFormScreen).getFirstValue(0);
                if (value != null && value instanceof String) {
                    double parsed;
                    try {
                        parsed = Double.parseDouble((String) value);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        parsed = 0.0;
                    }
                    double price = BinaryUtils.roundToStep(parsed, this.roundStep, this.roundMode);

                    // Values below minPrice are refused with a 3000 ms message. Values equal to or
                    // above it are stored in the journal.
                    if (!BinaryUtils.approxEquals(price, this.minPrice) && !(price > this.minPrice)) {
                        requestFormScreen.getStack();
                        this.currentScreen = this.buildFareScreen(controller);
                        controller.showNotice("", TextFormat.formatTemplate(ResourceStore.getString((short) 123),
                                new StringBuilder(String.valueOf(this.minPrice)).append(" ")
                                        .append(ResourceStore.getString((short) 60)).toString()), 3000);
                    } else {
                        OrderJournal.getInstance().markManualPrice(true);
                        OrderJournal.getInstance().setManualPrice(price);
                        requestFormScreen.getStack();
                        this.currentScreen = this.buildFareScreen(controller);
                    }
                }
            } else {
                requestFormScreen.getStack();
                this.currentScreen = this.buildFareScreen(controller);
            }
            controller.updatePresentation();
        }
    }

    @Override
    public final void onPacket(Controller controller, Packet packet, boolean success) {
        if ((packet instanceof ByteValuePacket) && ((((ByteValuePacket) packet).getMode() == 8) || (((ByteValuePacket) packet).getMode() == 248))) {
            if (success) {
                controller.showNotice("", ResourceStore.getString((short) 130), 2000);
            } else {
                controller.showNotice("", ResourceStore.getString((short) 131), 5000);
            }
        }
    }

    /**
     * Applies new order terms from the server. It is ignored at the fare stage, and an id mismatch
     * is reported to the server instead. The meter is snapshotted so the fare before the change
     * can be compared with the fare after it. A change of more than 1 plays sound 3 and shows a
     * hint.
     */
    public final void onOrderChanged(Controller controller, OrderChangeMessage orderInfo) {
        if (this.orderState == 6) {
            return;
        }
        if (!this.orderId.equalsIgnoreCase(orderInfo.block.orderCode)) {
            controller.sendPacket(new TextMessagePacket((byte) 2, "Пришло изменение по заказу (" + orderInfo.block.orderCode + "), не совпадающему с текущим (" + this.orderId + ")"));
            return;
        }
        if (orderInfo.block.hasStatus) {
            this.status = orderInfo.block.status;
        }
        if (orderInfo.block.hasTaxRate) {
            this.setTaxRate(orderInfo.block.taxMode, orderInfo.block.taxValue, orderInfo.block.taxLabel);
            // With a tax, startPrice keeps the tax out. For example, a start price of 300 with a
            // 10 percent tax gives fixedPrice 300 and startPrice 270.
            getInstance().setStartPrice(orderInfo.block.startPrice, orderInfo.block.startPrice - ((orderInfo.block.taxMode == 0) ? orderInfo.block.taxValue : orderInfo.block.startPrice * orderInfo.block.taxValue / 100.0));
        } else {
            this.hasTaxRate = false;
            this.setStartPrice(orderInfo.block.startPrice, orderInfo.block.startPrice);
        }
        boolean fareUpdated;
        if ((this.tariff != null) && (this.tripView != null)) {
            this.savedFare = this.tripView.getSubtotal();
            this.savedDiscount = this.tripView.getCost();
            fareUpdated = true;
        } else {
            fareUpdated = false;
        }
        double prevFare = this.currentFare() - this.bonusAmount;
        this.note = orderInfo.block.note;
        this.baseFare = orderInfo.block.fareBase;
        this.tariff = orderInfo.block.tariff;
        // Without a new surcharge, the previous one stays in force.
        if (orderInfo.block.hasSurcharge) {
            this.surcharge = new DiscountTariff(-1, orderInfo.block.surchargeLabel, (byte) 3, orderInfo.block.surchargeMode, orderInfo.block.surchargeValue, true);
        }
        Vector extraItems = orderInfo.block.extraItems;
        // Extras from the server replace the current list. An absent list clears it.
        if (extraItems != null) {
            if (this.extras != null) {
                this.extras.removeAllElements();
            }
            for (int i = 0; i < extraItems.size(); ++i) {
                this.addExtra((Tariff) extraItems.elementAt(i));
            }
        } else if (this.extras != null) {
            this.extras.removeAllElements();
        }
        this.rateTable = orderInfo.block.rateTable;
        this.setExtraRate(orderInfo.block.extraRate);
        if (orderInfo.block.waitMinutes != 0) {
            this.setWaitMinutes(orderInfo.block.waitMinutes);
        }
        if (orderInfo.block.waitLimitMinutes != 0) {
            this.setWaitLimit(orderInfo.block.waitLimitMinutes);
        }
        this.useServerTime = orderInfo.block.useServerTime;
        this.feeWaived = orderInfo.block.feeWaived;
        this.hasBonus = orderInfo.block.hasBonus;
        this.minPrice = orderInfo.block.minPrice;
        this.hasDestinationFlag = orderInfo.block.hasDestination;
        if (orderInfo.block.hasPayment) {
            this.setPayment(orderInfo.block.paymentLabel, orderInfo.block.paymentMode, orderInfo.block.paymentValue, orderInfo.block.bonusKind == 0, orderInfo.block.bonusKind);
        }
        this.setLimit(orderInfo.block.limitEnabled, orderInfo.block.limitKind, orderInfo.block.limitLabel);
        // A running meter takes the new tariff and the new costs without being rebuilt.
        if (fareUpdated) {
            this.tripView.setTariff(orderInfo.block.tariff);
            this.tripView.setMinimumCost(this.startPrice);
            this.tripView.setExtraCost(this.totalExtras(false));
            this.tripView.setWaitingCost(this.waitingCost);
        }
        this.savedFare = 0.0;
        this.savedDiscount = 0.0;
        ScreenStack stack = controller.getState();
        // A tariff that arrives while there is no meter resets the mode and rebuilds the stage-4
        // screen, which creates the meter. A removed tariff drops the meter and, at stage 4,
        // rebuilds the plain waiting screen.
        if (this.tariff != null) {
            if (!fareUpdated && (stack instanceof OrderState)) {
                this.driverState = 0;
                this.buildWaitScreen(controller, (OrderState) stack);
            }
            if (this.tripView != null) {
                this.savedFare = this.tripView.getSubtotal();
                this.savedDiscount = this.tripView.getCost();
            }
        } else {
            this.tripView = null;
            if (this.orderState == 4) {
                this.driverState = 0;
                this.buildWaitScreen(controller, (OrderState) stack);
            }
        }
        if (Math.abs(this.currentFare() - this.bonusAmount - prevFare) > 1.0) {
            BaseApplication.getInstance().getSignalManager().playSound(controller, 3);
            controller.setHint(ResourceStore.getString((short) 129));
        }
        // If the limit screen was already shown, action 6 is replayed to rebuild it with the new
        // terms. No journal reach time is stamped because finishActivity is false.
        if (this.actionSent && (stack instanceof OrderState)) {
            this.applyOrderAction(controller, (byte) 6, (OrderState) stack, false);
        }
    }

    public final void addExtra(Tariff extra) {
        if (this.extras == null) {
            this.extras = new Vector();
        }
        this.extras.addElement(extra);
    }

    public final void setSurcharge(DiscountTariff obj) {
        this.surcharge = obj;
    }

    public final void setTariff(MeterTariff block) {
        this.tariff = block;
    }

    public final void setRateTable(FareStep table) {
        this.rateTable = table;
    }

    public final void setForced(boolean forced) {
        this.forced = forced;
    }

    public final void setAddressPoint(boolean enabled, double latitude, double longitude) {
        this.addressEnabled = enabled;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final void setLimit(boolean enabled, int kind, String message) {
        this.limitEnabled = enabled;
        this.limitKind = kind;
        this.limitLabel = message;
    }

    /**
     * Button 18 is the only code this check can refuse. All others pass.
     */
    public final boolean canProceed(Controller controller, int actionCode) {
        if (actionCode == 18) {
            TaxiDriverApplication application = (TaxiDriverApplication) BaseApplication.getInstance();
            // Button 18 in state 4 is refused, while the timeout parameter is on, until timeoutMs
            // have passed since arrival. With a 60 s timeout and 45000 ms elapsed, 45000 < 60000
            // blocks it. A zero or negative elapsed time is allowed.
            if (this.orderState == 4 && application.hasTimeout && this.arrivalTime > 0) {
                long elapsed = application.getAdjustedTime() - this.arrivalTime;
                if (elapsed > 0L && elapsed < application.timeoutMs) {
                    controller.showNotice(ResourceStore.getString((short) 187), ResourceStore.getString((short) 344), 5000);
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean handleAction(Controller controller, int buttonCode, ScreenStack navigator) {
        // Only the low 8 bits decide the route buttons. For example, 0x199 masks to 153. The other
        // comparisons use the raw code.
        int maskedCode = buttonCode & 0xff;
        boolean handled;
        // Route building runs as a scheduled task, not on the calling thread.
        if (maskedCode == 152) {
            TaskScheduler.getInstance().addTask(new PickupRouteTask(this, 0, controller));
            handled = true;
        } else if (maskedCode == 153) {
            if (this.hasCoords && !GeoUtils.isZeroCoordinate(this.pointLat, this.pointLng)) {
                TaskScheduler.getInstance().addTask(new DestinationRouteTask(this, 0, controller));
                handled = true;
            } else {
                controller.setHint("Координаты адреса доставки не заданы");
                handled = true;
            }
        } else if (buttonCode != 20 && buttonCode != 15 || this.stopsList == null) {
            if (buttonCode == 26 && ((TaxiDriverApplication) TaxiDriverApplication.getInstance()).fullscreen) {
                if (!TextFormat.isNullOrEmpty(this.infoText)) {
                    controller.setLabel(this.infoText);
                } else {
                    controller.setLabel(ResourceStore.getString((short) 319));
                }
                handled = true;
            } else if (!this.canProceed(controller, buttonCode)) {
                handled = true;
            } else {
                // A rule with enabled set refuses the press while offline, and shows the
                // no-connection text.
                Object rule = this.replyRules.get(buttonCode);
                String noConnection = ResourceStore.getString((short) 87);
                Flags flags;
                if (rule != null) {
                    flags = (Flags) rule;
                    if (flags.enabled && !controller.isOnline()) {
                        controller.setLabel(noConnection);
                        return true;
                    }
                } else {
                    flags = null;
                }

                // Codes 248 and 8 are sent with this listener so onPacket can report the result.
                // Offline, only the no-connection text appears.
                if (buttonCode != 248 && buttonCode != 8) {
                    if (buttonCode == 39) {
                        Vector params = new Vector();
                        // The prompt starts with the current fare as a whole number.
                        params.addElement(new NumericParamValue(0, (byte) 0, "", Double.valueOf(this.currentFare()).intValue()));
                        this.tipPrompt = new RequestFormScreen(controller, navigator, ResourceStore.getString((short) 88), true, params, false);
                        this.tipPrompt.setEventListener(instance);
                        controller.pushModel(this.tipPrompt, ResourceStore.getString((short) 88));
                        handled = true;
                    } else if (buttonCode == 30 && !controller.isOnline() && controller.isOnline()) {
                        handled = false;
                    } else {
                        // The finally block also runs on the early returns inside this try (codes
                        // 33 and 255 and the fare-stage buttons), so those presses are reported to
                        // the server as well.
                        try {
                            handled = false;
                            if (buttonCode == 33) {
                                // Describes the extra-time rate: the base fare with its free
                                // minutes when the base is non-zero, then the price per unit, or
                                // resource 126 without a rate.
                                StringBuffer rateBuilder = new StringBuffer();
                                if (this.extraRate != null) {
                                    if (!BinaryUtils.approxEquals(this.extraRate.baseFare, 0.0d)) {
                                        rateBuilder.append(Double.valueOf(this.extraRate.baseFare).intValue()).append(" ")
                                                .append(ResourceStore.getString((short) 60)).append(' ')
                                                .append(ResourceStore.getString((short) 125)).append(' ').append(this.extraRate.freeMinutes)
                                                .append(ResourceStore.getString((short) 80)).append(" ")
                                                .append(ResourceStore.getString((short) 67)).append(" ");
                                    }
                                    rateBuilder.append(Double.valueOf(this.extraRate.perUnit).intValue()).append(" ")
                                            .append(ResourceStore.getString((short) 60)).append(' ').append('/').append(' ')
                                            .append(this.extraRate.unitSize).append(" ").append(ResourceStore.getString((short) 80));
                                } else {
                                    rateBuilder.append(ResourceStore.getString((short) 126));
                                }

                                Vector timers = new Vector();
                                Scaler scaleConv;
                                if (this.rateTable != null) {
                                    // Scales the counter by the rateTable step converted to
                                    // milliseconds. For example, a step of 2 gives 120000.
                                    scaleConv = new Scaler(this.rateTable.rateStep * 60.0 * 1000.0, this.rateTable.inMode);
                                } else {
                                    scaleConv = null;
                                }

                                TimeCounter rateCounter = new TimeCounter((byte) 1,
                                        this.rateTable != null ? ResourceStore.getString((short) 127) : ResourceStore.getString((short) 74),
                                        this.waitLimit + 1, rateBuilder.toString(), (byte) 0, (byte) 0, (byte) 1);
                                if (scaleConv != null) {
                                    rateCounter.setConverter(scaleConv);
                                }
                                timers.addElement(rateCounter);
                                Hashtable reminderActions = new Hashtable();
                                reminderActions.put(new Byte((byte) 7), ResourceStore.getString((short) 128));

                                this.extraTimeScreen = new ItemListScreen(ResourceStore.getString((short) 74), null, timers, null,
                                        BinaryUtils.filterKnownIds(new int[]{7}),
                                        BinaryUtils.filterKnownIds(new int[]{255, 253, 251, 23, 250, 37, 157, 21, 26}));
                                ((ItemListScreen) this.extraTimeScreen).expanded = true;
                                this.extraTimeScreen.setEventListener(instance);
                                // The moment the screen opens. onStateEvent adds the time since
                                // then to waitLimit.
                                this.reminderStart = BaseApplication.getInstance().getAdjustedTime();
                                controller.pushModel(this.extraTimeScreen, ResourceStore.getString((short) 127));
                                return true;
                            }

                            // Shows the order note at any stage except 0.
                            if (buttonCode == 255) {
                                if (this.orderState != 0) {
                                    controller.showMessage(ResourceStore.getString((short) 97), this.note);
                                }
                                return true;
                            }

                            if (this.orderState == 6) {
                                if (buttonCode == 28) {
                                    if (this.pickMenu == null) {
                                        Vector lines = new Vector();
                                        Enumeration itemEnum = this.orderItems.elements();
                                        int position = 0;
                                        while (itemEnum.hasMoreElements()) {
                                            Tariff item = (Tariff) itemEnum.nextElement();
                                            lines.addElement(new ListItem("" + position, item.label));
                                            position++;
                                        }
                                        this.pickMenu = new ItemListScreen(-1, (byte) 0, 0, ResourceStore.getString((short) 98), lines, null, "", null, new PickMenuButtonList(this), 0, new PickMenuHintList(this), false);
                                    }
                                    this.pickMenu.setEventListener(instance);
                                    controller.pushModel(this.pickMenu, new StringBuilder(String.valueOf(ResourceStore.getString((short) 98))).append(1).toString());
                                    return true;
                                }
                                if (buttonCode == 38) {
                                    if (this.extraChanges != null && this.extraChanges.size() != 0) {
                                        if (this.removeMenu != null) {
                                            this.removeMenu = null;
                                        }
                                        Vector lines = new Vector();
                                        Enumeration changeEnum = this.extraChanges.elements();
                                        while (changeEnum.hasMoreElements()) {
                                            Tariff change = (Tariff) changeEnum.nextElement();
                                            lines.addElement(new ListItem("" + change.index, change.label));
                                        }
                                        this.removeMenu = new ItemListScreen(-1, (byte) 0, 0, ResourceStore.getString((short) 100), lines, null, "", null, new RemoveMenuButtonList(this), 0, new RemoveMenuHintList(this), false);
                                        this.removeMenu.setEventListener(instance);
                                        controller.pushModel(this.removeMenu, new StringBuilder(String.valueOf(ResourceStore.getString((short) 98))).append(2).toString());
                                        return true;
                                    }
                                    controller.setHint(ResourceStore.getString((short) 99));
                                    return true;
                                }
                                if (buttonCode == 29) {
                                    this.showSummary(controller);
                                    return true;
                                }
                                // Finishing buttons make the final save. Only 31 and 34 report the
                                // press as handled, and 34 offline also stamps the payment time
                                // first.
                                if (buttonCode == 31 || buttonCode == 34 || buttonCode == 9 || buttonCode == 1) {
                                    if (buttonCode == 34 && !controller.isOnline()) {
                                        OrderJournal.getInstance().setPaymentTime(BaseApplication.getInstance().getAdjustedTime());
                                        OrderJournal.getInstance().save();
                                    }
                                    this.saveTripState(true);
                                    return buttonCode == 31 || buttonCode == 34;
                                }
                            }

                            // Every row matching both the code and the current stage is applied.
                            // For example, code 17 is accepted at stage 2 and at stage 3.
                            // finishActivity is true only while offline.
                            for (int i = 0; i < this.actionTable.length; i++) {
                                if (this.actionTable[i][0] == buttonCode && this.actionTable[i][1] == this.orderState) {
                                    this.applyOrderAction(controller, this.actionTable[i][2], (OrderState) navigator, !controller.isOnline());
                                    controller.updatePresentation();
                                    handled = true;
                                }
                            }
                        } finally {
                            // report the pressed button to the server, or show its offline text
                            if (flags != null && flags.locked) {
                                if (controller.isOnline()) {
                                    if (flags.enabled) {
                                        controller.sendPacketWaiting(new ByteValuePacket(Integer.valueOf(buttonCode).byteValue(), 0));
                                    } else if (buttonCode != 31 && buttonCode != 34 && buttonCode != 9 && buttonCode != 1) {
                                        ByteValuePacket buttonPacket = new ByteValuePacket(buttonCode, 0);
                                        // Codes 16 and 21 carry the cached GPS fix, when GPS is on
                                        // and a fix exists. The third element of the fix becomes
                                        // the packet priority.
                                        if ((buttonCode == 16 || buttonCode == 21) && controller.isGpsEnabled()) {
                                            Vector coordVector = new Vector();
                                            if (GpsTracker.fillCachedFix(coordVector)) {
                                                buttonPacket.latitude = ((Double) coordVector.elementAt(0)).doubleValue();
                                                buttonPacket.longitude = ((Double) coordVector.elementAt(1)).doubleValue();
                                                buttonPacket.priority = ((Double) coordVector.elementAt(2)).intValue();
                                                GpsTracker.logEvent("Отправляем координаты для уточнения адреса подачи: " + buttonPacket.latitude + ", " + buttonPacket.longitude);
                                            }
                                        }
                                        controller.sendPacket(buttonPacket);
                                    } else {
                                        controller.sendPacketWaiting(new ByteValuePacket(buttonCode, 0));
                                    }
                                } else if (flags.mode != 0) {
                                    String text = "";
                                    try {
                                        text = (String) this.messageTexts.get(new Byte(flags.mode));
                                        if (text != null && !("" + text).trim().equals("")) {
                                            controller.setLabel(text);
                                        }
                                    } catch (Exception e) {
                                        CameraHelper.showErrorToast(BaseApplication.appName,
                                                TextFormat.formatTemplate(ResourceStore.getString((short) 101), text), e);
                                    }
                                }
                            }
                        }
                        // Every press that reaches here gives the journal a chance to be sent,
                        // after the server report above.
                        OrderJournal.getInstance().sendIfDue(false);
                        return handled;
                    }
                } else {
                    if (!controller.isOnline()) {
                        controller.setLabel(noConnection);
                    } else {
                        controller.sendPacketNotifying(new ByteValuePacket(Integer.valueOf(buttonCode).byteValue(), 0), instance);
                    }
                    handled = true;
                }
            }
        } else {
            // Code 20 sends the limit packet and adds a note, unless limitKind is 2. Otherwise the
            // limit label is shown, or a fallback text when there is none.
            if (buttonCode == 20 && this.limitKind != 2) {
                this.appendStopNote(ResourceStore.getString((short) 337));
                controller.sendPacketWaiting(new ByteValuePacket((byte) 20, 0), ResourceStore.getString((short) 337));
            } else if (!TextFormat.isNullOrEmpty(this.limitLabel)) {
                this.appendStopNote(TextFormat.formatTemplate(ResourceStore.getString((short) 336), this.limitLabel));
                controller.setLabel(this.limitLabel);
            } else {
                controller.setLabel(ResourceStore.getString((short) 338));
            }
            handled = true;
        }
        return handled;
    }

    public final Vector getExtras() {
        return this.extras;
    }

    public final void setBaseFare(double value) {
        this.baseFare = value;
    }

    /**
     * A preset value makes action 4 price these minutes directly instead of measuring lateness.
     */
    public final void setWaitMinutes(int minutes) {
        this.waitMinutes = Integer.valueOf(minutes).doubleValue();
    }

    /**
     * The journal is keyed by the same id.
     */
    public final void setOrderId(String orderId) {
        this.orderId = orderId;
        OrderJournal.getInstance().setOrderId(orderId);
    }

    /**
     * Copies the elements, so later changes to the caller's vector do not affect the pick menu
     * positions.
     */
    public final void setOrderItems(Vector items) {
        this.orderItems.removeAllElements();
        if (items != null) {
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                Tariff item = (Tariff) e.nextElement();
                this.orderItems.addElement(item);
            }
        }
    }

    public final void setExtraRate(FareStep extraRate) {
        this.extraRate = extraRate;
        if (extraRate != null) {
            // Prices the current extra waiting time at once. With the initial 1 ms, that is
            // 1/60000 of a minute.
            this.waitCharge = extraRate.priceFor(this.waitLimit / 60000.0);
        }
    }

    public final void setUseServerTime(boolean useServerTime) {
        this.useServerTime = useServerTime;
    }

    public final void setPoint(boolean isCoord, double lat, double lon) {
        this.hasCoords = isCoord;
        this.pointLat = lat;
        this.pointLng = lon;
    }

    public final byte getOrderState() {
        return this.orderState;
    }

    public final void setMinPrice(double minPrice) {
        this.minPrice = minPrice;
    }

    public final void setWaitLimit(int minutes) {
        // Stored in milliseconds, while the price is computed from the minutes argument. For
        // example, 3 gives 180000.
        this.waitLimit = minutes * 1000 * 60;
        if (this.extraRate != null) {
            this.waitCharge = this.extraRate.priceFor(minutes);
        }
    }

    public final void setFeeWaived(boolean feeWaived) {
        this.feeWaived = feeWaived;
    }

    public final String getOrderId() {
        return this.orderId;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setHasBonus(boolean hasBonus) {
        this.hasBonus = hasBonus;
    }

    /**
     * Returns the controller to the no-order state. An existing meter is refreshed before it is
     * dropped. orderItems, replyRules and messageTexts are left as they are, since their own
     * setters replace them.
     */
    public final void reset() {
        this.orderId = "";
        this.orderState = 0;
        this.driverState = 0;
        this.arrivedNotified = false;
        this.note = "";
        this.scheduledTime = 0;
        this.graceMillis = 0;
        this.rateTable = null;
        this.extraRate = null;
        this.baseFare = 0.0;
        this.startPrice = 0.0;
        this.fixedPrice = 0.0;
        if (this.extras != null) {
            this.extras.removeAllElements();
        }
        this.tariff = null;
        this.surcharge = null;
        this.useServerTime = false;
        this.feeWaived = false;
        this.minPrice = 0.0;
        this.hasBonus = false;
        this.hasDestinationFlag = false;
        this.hasPayment = false;
        this.paymentLabel = null;
        this.paymentMode = 0;
        this.paymentValue = 0.0;
        this.bonusUsed = false;
        this.bonusAmount = 0.0;
        this.limitEnabled = false;
        this.actionSent = false;
        this.limitKind = 0;
        this.limitLabel = "";
        this.status = 0;
        this.hasTaxRate = false;
        this.taxFlag = 0;
        this.taxRate = 0.0;
        this.taxLabel = "";
        this.waitingCost = 0.0;
        this.waitMinutes = 0.0;
        this.timerStart = 0;
        this.timeout = false;
        this.savedFare = 0.0;
        this.savedDiscount = 0.0;
        this.totalCharge = 0;
        this.overtimeMinutes = 0;
        this.surchargeAmount = 0.0;
        this.waitLimit = 1;
        this.waitCharge = 0.0;
        this.currentScreen = null;
        this.waitingScreen = null;
        this.arrivalPrompt = null;
        this.routeCostPrompt = null;
        this.tookScreen = null;
        if (this.tripView != null) {
            this.tripView.refresh();
            this.tripView = null;
        }
        this.pickMenu = null;
        this.extraTimeScreen = null;
        this.arrivedScreen = null;
        this.fareScreen = null;
        this.arrivalTime = 0;
        this.setAddressPoint(false, 0.0, 0.0);
        this.setPoint(false, 0.0, 0.0);
    }

    public final void setDestinationFlag(boolean v) {
        this.hasDestinationFlag = v;
    }

    /**
     * Cancels any previous journal task so only one runs. The new one starts after 1 s and repeats
     * every 30 s on the shared timer.
     */
    public final void startRefreshTimer() {
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
            this.refreshTask = null;
        }

        if (this.refreshTask == null) {
            this.refreshTask = new JournalTask(this);
            journalTimer.schedule(this.refreshTask, 1000L, 30000L);
        }
    }

    public final ScreenState getCurrentScreen() {
        return this.currentScreen;
    }
}
