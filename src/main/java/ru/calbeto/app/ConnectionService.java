/*
 * Service between the app's screens and the server: it owns the socket connection and its
 * packet-processing thread, the GPS tracker, the foreground notification and the screen model.
 * That model is a ScreenStack (currentState) with a Vector of global presentations layered over
 * it. getTopPresentation returns the last global presentation, or else the stack top, and most add
 * or remove paths end in updatePresentation. Outgoing packets and other work go through runOnQueue
 * to one lazily created PendingTaskRunner. notifyStateChanged feeds connection and GPS state to
 * PairListeners, and the static lastActivityMs and lastResetMs drive the idle check in isEmpty.
 */
package ru.calbeto.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import mms.MmsQueue;
import ru.calbeto.app.controller.AppViewController;
import ru.calbeto.app.controller.ButtonState;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ItemListStackEntry;
import ru.calbeto.app.controller.ListItem;
import ru.calbeto.app.controller.TimedRequest;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.listener.PairListener;
import ru.calbeto.connection.ConnectionListener;
import ru.calbeto.connection.PacketWorker;
import ru.calbeto.connection.SocketConnection;
import ru.calbeto.connection.packet.DataChunkPacket;
import ru.calbeto.connection.packet.TableRequestPacket;
import ru.calbeto.connection.packet.ErrorListener;
import ru.calbeto.connection.packet.IntegerRecord;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketListener;
import ru.calbeto.connection.packet.PacketParser;
import ru.calbeto.connection.packet.ProtocolException;
import ru.calbeto.connection.packet.SimplePacket;
import ru.calbeto.connection.packet.TablePacket;
import ru.calbeto.connection.packet.TextMessagePacket;
import ru.calbeto.connection.packet.ValuePacket;
import ru.calbeto.file.FileUtils;
import ru.calbeto.location.GeoUtils;
import ru.calbeto.location.GpsStateListener;
import ru.calbeto.location.GpsTracker;
import ru.calbeto.location.PositionListener;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * Сервис - посредник в работе с соединением с сервером. Реализует логику работы
 * системы
 */
public abstract class ConnectionService extends Service implements Controller, GpsStateListener, PositionListener {

    protected static void debug(String msg) {
        BuildFlags.isEnabled();
    }

    private Activity activity;

    /**
     * Set once by reset(). After that, setEnabledWith does nothing and onStartCommand stops the
     * service for every new intent.
     */
    private boolean stopped = false;
    private Object stateLock = new Object();
    /**
     * True while a screen is in front, as reported through onStartCommand extras or
     * setEnabledFlag. sendPendingStatus and the notifyChanged call in notifyStateChanged run only
     * while it is true, and isReady returns it.
     */
    private boolean active = false;

    /* таймер неработы */
    private static long lastActivityMs = 0L;
    /* таймер реконнекта */
    private static long lastResetMs = 0L;
    /**
     * Idle window in milliseconds read by isEmpty: 1 * 60 * 1000 gives 60000 ms. It is public and
     * static, so one assignment changes it for every instance.
     */
    public static int idleTimeoutMs = 1 * 60 * 1000; // настройка таймаута простоя состояния
    /**
     * Static, so updatePresentation calls from any instance are serialized while updateTask is
     * swapped.
     */
    private static Object presentationLock = new Object();

    /**
     * Guards monitorRunnable and monitorThread, so onConnectionConfirmed cannot start a second
     * monitor while stopMonitorThread is tearing the current one down.
     */
    private Object monitorLock = new Object();

    private NotificationManager notificationManager;
    private Notification notification;
    private Intent launchIntent;
    private final IBinder binder = new LocalBinder(this);

    /**
     * Created in onConnectionConfirmed only when null, and cleared by stopMonitorThread. A
     * non-null value means a monitor thread was started and not yet stopped.
     */
    private TerminalMonitor monitorRunnable;
    protected ScreenView serviceClient;
    /**
     * Main screen stack, null until setState or getTopPresentation installs one. It is written
     * under stateChangeLock in setState but read elsewhere without that lock.
     */
    protected ScreenStack currentState;

    /**
     * Most recent ViewUpdater handed to TaskScheduler. The previous one is marked done before a
     * new one replaces it.
     */
    private ViewUpdater updateTask;

    /**
     * Delay passed by showNotice(text) to schedule the follow-up update of the notice.
     */
    private static int noticeDelayMs = 3000;
    private Thread monitorThread;
    private Thread processingThread;

    private Object dataLock = new Object();
    /**
     * Whether a connection is wanted. It is set from the flag given to setEnabledWith and cleared
     * by finish, disconnectWithMessage and onConnectionConfirmed. hasOpenState, onSocketOpened and
     * onConnectFailed branch on it, and isOpen returns it.
     */
    boolean connected = false;
    boolean monitorRunning = false;
    /**
     * Guards lastEventMs, monitorRunning and connectionMonitor, which markActivity,
     * stopConnectionMonitor and setEnabledWith change together.
     */
    Object timeLock = new Object();
    SocketConnection connection;
    private PacketWorker packetHandler;
    private GpsTracker gpsManager;
    /**
     * Last state passed to showNotification. It is static, so it is shared across instances.
     */
    protected static int notifyState;
    /**
     * Watchdog thread started by setEnabledWith when a connection is wanted. It is null when no
     * watchdog runs.
     */
    private ConnectionWatchdog connectionMonitor = null;
    /**
     * While true, pushStatus sends nothing. Within this class it is only cleared, by addModel,
     * pushModel and the activityOnResumeEx start extra.
     */
    private boolean suppressed = false;
    /**
     * Time of the last channel activity, written under timeLock by markActivity and
     * setEnabledWith.
     */
    long lastEventMs;
    /**
     * Last GPS state from onGpsStateChanged, which pushStatus sends as indicator 2.
     */
    int gpsState = 0;

    /**
     * Таск для отслеживания соединения с сервером
     */
    private StatePoller connectivityTask;

    /**
     * Guards connectivityTask. startConnectivityWatch replaces it, clearPresentation marks it
     * done, and notifyStateChanged checks whether it is still running.
     */
    private Object connectivityLock = new Object();
    /**
     * Serializes setEnabledWith with the creation of the connection in onCreate.
     */
    private Object connectLock = new Object();
    private Object stateChangeLock = new Object();

    /**
     * Global presentations in display order, with the last element on top. addModel appends,
     * removeModel and removePresentation take elements out, and setState clears the list when
     * installing the first stack.
     */
    private Vector presentations = new Vector();
    protected SocketConnection connectionImpl;

    /**
     * Holds TimedValue wrappers around PairListener instances. Each listener is matched by
     * identity through the wrapper's value field.
     */
    private Vector stateListeners = new Vector();
    private Object stateListenersLock = new Object();
    // состояния системы (подключение к серверу, состояние GPS и т.п.)
    private SparseIntArray listenerStates = new SparseIntArray();
    /**
     * Created by the first runOnQueue call and registered with TaskScheduler; later calls only
     * append to pendingTasks. onDestroy sets its ready flag.
     */
    private PendingTaskRunner queueRunner;
    /**
     * Exit confirmation from askExit.
     */
    private ScreenState alertDialog;
    /**
     * Current "GPS disabled" dialog, or null. checkGps replaces it and dismissGpsAlert clears it.
     */
    private ScreenState gpsAlert;
    /**
     * Reusable waiting screen, built by createPresentation and taken out by clearPresentation. It
     * is guarded by currentPresentationLock.
     */
    private ItemListScreen currentPresentation;

    private Object currentPresentationLock = new Object();
    /**
     * ConnectionListeners, created lazily and guarded by the static listenersLock.
     * addConnectionListener skips duplicates.
     */
    private Vector listeners;
    private static Object listenersLock = new Object();
    /**
     * Last value accepted by setActive, so repeated calls with the same value return at once. It
     * starts false, so a first setActive(false) does nothing.
     */
    private boolean listenersNotified = false;
    /**
     * Ensures the ConnectionStateTask thread is started only once.
     */
    private boolean notifierStarted = false;
    /**
     * Set to true by startUpdate. It is public and static, so it can be read without an instance.
     */
    public static boolean updating = false;

    /**
     * Guards pendingTasks and queueRunner together, so runOnQueue appends a task and ensures a
     * runner exists in one step.
     */
    Object queueLock = new Object();
    Vector pendingTasks = new Vector();

    /**
     * Фиксирует время активности на канале.
     */
    private void markActivity() {
        // Called by setTitle, setEnabledWith and onConnectFailed to record that the channel is
        // alive.
        synchronized (timeLock) {
            lastEventMs = System.currentTimeMillis();
        }
    }

    /**
     * monitorRunning is cleared first. The watchdog is then asked to stop and interrupted, which
     * wakes it if it is blocked in a sleep or wait. setEnabledWith calls this while already
     * holding timeLock; Java monitors are reentrant, so that does not block.
     */
    private void stopConnectionMonitor() {
        synchronized (timeLock) {
            monitorRunning = false;
            if (connectionMonitor != null) {
                connectionMonitor.requestStop();
                connectionMonitor.interrupt();
                connectionMonitor = null;
            }
        }
    }

    /**
     * Appending the task and creating the runner share queueLock, so two threads queuing at once
     * still create only one PendingTaskRunner.
     */
    private void runOnQueue(Runnable task) {
        synchronized (queueLock) {
            pendingTasks.add(task);
            if (queueRunner == null) {
                queueRunner = new PendingTaskRunner(this);
                TaskScheduler.getInstance().addTask(queueRunner);
            }
        }
    }

    /**
     * Сбрасывает текущий экран и показывает сообщение об ошибке связи.
     */
    static void onOperationTimeout(ConnectionService service) {
        // Clears the waiting screen and puts a hint with string resource 201 on top. It is static
        // and takes the service as a parameter, so code holding only a reference can call it.
        service.clearPresentation();
        service.setHint(ResourceStore.getString((short) 201));
    }

    /**
     * Удаляем глобальное, независимое от основного состояния системы
     * представление
     */
    private void removePresentation(ScreenState state, boolean update) {
        // The listener is removed whether or not the state is in the global list. Refresh and the
        // optional update happen only when it was listed, and a state inside currentState is left
        // there.
        debug("Удаляем глобальное представление: " + state);
        if (state != null) {
            state.onAttach(this);
            // убираем слушателей
            if (state instanceof PairListener) {
                removeListener((PairListener) state);
            }
            if (presentations.contains(state)) {
                debug("Удалили глобальное представление: " + state);
                presentations.remove(state);
                state.refresh();
                if (update) {
                    updatePresentation();
                }
            }
        }
    }

    /**
     * Runs under monitorLock. Once stop() returns, the finally blocks clear monitorThread and
     * monitorRunnable even if interrupt throws. Any exception is logged rather than rethrown, so
     * disconnect, finish and onDestroy carry on with their later steps.
     */
    private void stopMonitorThread() {
        synchronized (monitorLock) {
            if (monitorRunnable != null) {
                try {
                    try {
                        monitorRunnable.stop();
                        try {
                            if (monitorThread != null && monitorThread.isAlive()) {
                                monitorThread.interrupt();
                            }
                        } finally {
                            monitorThread = null;
                        }
                    } finally {
                        monitorRunnable = null;
                        Logger.init();
                    }
                } catch (Exception e) {
                    getLogTag();
                    CameraHelper.logError("Ошибка при остановке мониторинга терминала: " + e.getMessage(), e);
                }
            }
        }
    }

    private void startConnectivityWatch() {
        // The old poller is marked done before a new one is scheduled, so only the newest poller
        // is left unmarked. notifyStateChanged reads the same field under this lock.
        synchronized (connectivityLock) {
            if (connectivityTask != null) {
                connectivityTask.markDone();
            }
            TaskScheduler.getInstance().addTask(connectivityTask = new StatePoller(this));
        }
    }

    /**
     * True only when a screen stack is present and no connection is wanted. In that case connect
     * sends createRequest instead of the fallback, and onConnectionConfirmed skips its setup
     * block.
     */
    private boolean hasOpenState() {
        return this.currentState != null && !connected;
    }

    /**
     * One ItemListScreen is reused. The first call builds it with a MessageVector; later calls
     * rename it and replace its items with a single ListItem holding the message, so repeated
     * waits show one screen.
     */
    private ScreenState createPresentation(String title, String message) {
        synchronized (currentPresentationLock) {
            if (currentPresentation == null) {
                currentPresentation = new ItemListScreen(title, new MessageVector(this, message), null, null, null,
                        null);
            } else {
                currentPresentation.setTitle(title);
                Vector itemList = currentPresentation.getItems();
                itemList.clear();
                itemList.add(new ListItem("", message, 0));
            }
        }
        return currentPresentation;
    }

    /**
     * Общая реакция на выполнение длительной операции
     *
     */
    private void startOperation(String message) {
        // The title comes from string resource 203, and the message goes into the reused waiting
        // screen.
        String title = ResourceStore.getString((short) 203);
        debug("Начало длительной операции: " + message);
        ScreenState presentation = createPresentation(title, message);
        // The reused screen is taken out without an update and then added again by addModel. This
        // puts it on top of the global list with one update instead of two.
        removePresentation(presentation, false);
        addModel(presentation);
        // запускается процедура ожидания ответа от сервера
        startConnectivityWatch();
        startConnectivityWatch();
    }

    /**
     * Используется для отправки состояния системы (подключение, GPS)
     * зарегистрированным слушателям.
     */
    @Override
    public final void pushStatus() {
        // Indicator 1 carries 1 when isOnline is true, else 0; indicator 2 carries gpsState. Both
        // go through notifyStateChanged, so listeners receive them even when nothing changed.
        if (!suppressed) {
            notifyStateChanged(1, isOnline() ? 1 : 0);
            notifyStateChanged(2, gpsState);
        }
    }

    /**
     * Called by onConnectionConfirmed only while no monitor exists. The Runnable it returns runs
     * on its own thread and is ended through stop() in stopMonitorThread.
     */
    protected abstract TerminalMonitor createMonitorTask();

    @Override
    public final void resetState() {
        // Drops the waiting screen and marks its poller done through clearPresentation.
        clearPresentation();
        System.currentTimeMillis();
    }

    @Override
    public final boolean isOnline() {
        // Online means a connection object exists and does not report itself disconnected. Before
        // onCreate builds the connection, this returns false.
        return connection != null && !connection.isDisconnected();
    }

    @Override
    public final void connect() {
        // With an open state, the request from createRequest is sent, and a ProtocolException from
        // it only becomes a toast. Otherwise the fallback request is sent, and a ProtocolException
        // clears the waiting screen and shows its message as a label.
        try {
            if (hasOpenState()) {
                connection.send(createRequest());
            } else {
                try {
                    connection.send(createFallbackRequest());
                    getServiceClient();
                } catch (ProtocolException e) {
                    clearPresentation();
                    setLabel(e.getMessage());
                }
            }
        } catch (ProtocolException e) {
            CameraHelper.showErrorToast(getLogTag(), "Ошибка при подключении к серверу", e);
        }
    }

    /**
     * Создаем пакет для последующей отправки.
     */
    protected abstract Packet createRequest() throws ProtocolException;

    /**
     * Sent by connect when hasOpenState is false.
     */
    protected abstract Packet createFallbackRequest() throws ProtocolException;

    /**
     * Что делать после успешной отправки пакета на сервер
     */
    protected void onConnected() {
    }

    @Override
    public final boolean isGpsEnabled() {
        return gpsManager.isProviderEnabled();
    }

    @Override
    public final boolean isLocationAvailable() {
        // Same check as isGpsEnabled: availability is judged only by whether the provider is
        // enabled.
        return gpsManager.isProviderEnabled();
    }

    @Override
    public final boolean isLocationPermitted() {
        return gpsManager.isPermitted();
    }

    @Override
    public final void dismissGpsAlert() {
        // removeModel ignores null, so calling this with no alert shown only clears the field.
        removeModel(gpsAlert);
        gpsAlert = null;
    }

    @Override
    public final void checkGps() {
        // An existing alert is removed first, so only one GPS dialog sits in the global list. Its
        // yes and no buttons use string resources 190 and 191. When the provider is on, tracking
        // starts instead, and any exception becomes a toast.
        try {
            if (!gpsManager.isProviderEnabled()) {
                if (gpsAlert != null) {
                    dismissGpsAlert();
                }
                gpsAlert = new ButtonState("", "GPS отключен. Включить?", ResourceStore.getString((short) 190),
                        new LocationSettingsClickListener(this),
                        ResourceStore.getString((short) 191),
                        new LocationDeniedClickListener(this));
                addModel(gpsAlert);
            } else {
                gpsManager.start();
            }
        } catch (Exception e) {
            CameraHelper.showErrorToast(getLogTag(),
                    "Не смогли запустить GPS: " + e.getLocalizedMessage(), e);
        }
    }

    public final void openCamera() {
        try {
            // serviceClient must be an Activity. If it is not, the ClassCastException is caught
            // and reported like any camera failure.
            CameraHelper.takePhoto((Activity) serviceClient, 65282);
        } catch (Exception e) {
            CameraHelper.reportError("Ошибка при инициализации камеры", e);
        }
    }

    public final void openPhotoEditor() {
        try {
            // active is cleared before the editor opens, so status pushes and notifyChanged stop
            // until a start extra sets it again. A negative request code means Android delivers no
            // result for this launch.
            active = false;
            Intent editor = new Intent(this,
                    ActivityImageWithComments.class);
            ((Activity) getServiceClient()).startActivityForResult(editor, -1);
        } catch (Exception e) {
            CameraHelper.reportError("Ошибка при инициализации камеры",
                    e);
        }
    }

    @Override
    public final ScreenStack getState() {
        return this.currentState;
    }

    /**
     * Получение глобального, независимого от основного состояния системы
     * представления
     *
     * @return последнее глобальное представление, иначе верхнее представление
     * текущего состояния
     */
    @Override
    public final ScreenState getTopPresentation() {
        // With no global presentation and no stack, the root stack from createRootStack is
        // installed and this call returns null. The next call returns that stack's top.
        ScreenState result;
        if (presentations.size() > 0) { // выводим только его
            result = (ScreenState) presentations.lastElement();
        } else if (this.currentState != null) {
            result = this.currentState.peek();
        } else {
            setState(createRootStack());
            result = null;
        }
        return result;
    }

    /**
     * Installed by getTopPresentation when no stack exists yet.
     */
    protected abstract ScreenStack createRootStack();

    public final void sendPendingStatus() {
        // Runs only while active. Off the main thread it calls update, on the main thread it calls
        // showScreen, and then it resends both indicators.
        if (active) {
            ScreenView sc = getServiceClient();
            if (sc != null) {
                BaseApplication.getInstance();
                if (!BaseApplication.isMainThread()) {
                    sc.update();
                } else {
                    sc.showScreen();
                }
            }
            pushStatus();
        }
    }

    /**
     * Используется для обновления текущего экрана
     */
    @Override
    public final void updatePresentation() {
        // Swapping updateTask under the static presentationLock keeps concurrent callers from
        // scheduling updaters out of step. A scheduling failure is reported, not thrown.
        synchronized (presentationLock) {
            try {
                if (updateTask != null) {
                    updateTask.markDone();
                }
                TaskScheduler.getInstance().addTask(updateTask = new ViewUpdater(this));
            } catch (Exception e) {
                CameraHelper.reportError("Ошибка при запуске обновления текущего представления", e);
            }
        }
    }

    /**
     * Стирает текущий экран: удаляет представление длительной операции и
     * прекращает отслеживать ожидание ответа сервера.
     */
    @Override
    public final void clearPresentation() {
        // currentPresentation is taken and nulled under its lock and removed outside it.
        // removeModel ignores null, so with no waiting screen this only marks the poller done,
        // after which notifyStateChanged treats no operation as pending.
        BuildFlags.isEnabled();
        // удаляем возможное верхнее представление
        ItemListScreen top;
        synchronized (currentPresentationLock) {
            top = currentPresentation;
            if (top == currentPresentation) {
                currentPresentation = null;
            }
        }
        removeModel(top);
        // прекращаем отслеживать работу сети
        synchronized (connectivityLock) {
            if (connectivityTask != null) {
                connectivityTask.markDone();
            }
        }
        System.currentTimeMillis();
    }

    @Override
    public final void startUpdate() {
        // Packet 77 is queued first. The update screen then takes the place of any waiting screen.
        sendPacket(new SimplePacket(77));
        updating = true;
        clearPresentation();
        addModel(new ItemListScreen("Обновление",
                new UpdateMessageList(this), null, null,
                new UpdateCodeList(this), null));
    }

    protected final void resendMessagesIfIdle() {
        MmsQueue.getInstance().resendIfIdle(this);
    }

    @Override
    public final void requestLocation() {
        // Pushes the tracker's current static fix through onPositionChanged with timestamp 0 and
        // provider 0, so overrides of that method handle it like a live fix.
        onPositionChanged(GpsTracker.getLatitude(),
                GpsTracker.getLongitude(), GeoUtils
                .getAverageSpeed(), 0L, 0);
    }

    /** Иконка для notification bar в зависимости от состояния */
    protected abstract int iconFor(int provider);

    /**
     * Создаем основной исполнительный класс, выполняющий работу с соединением на
     * уровне протокола.
     */
    protected PacketWorker createPacketWorker(SocketConnection impl) {
        // The worker runs on processingThread, which onCreate starts.
        return new PacketWorker(this, impl, getLogTag());
    }

    public final void showTyped(byte type, String text, Vector items) {
        // Type 0 matches any stack; otherwise the stack's kind must equal type. For example, type
        // 3 reaches a kind-3 stack and is dropped for a kind-2 one.
        ScreenStack state = this.currentState;
        if (state != null && (type == 0 || state.getKind() == type)) {
            state.sendCommand(text, items);
        }
    }

    /**
     * Что делать при получении новых данных от сервиса
     *
     */
    @Override
    public void onPositionChanged(double lat, double lon, double speed, long ts,
                           int provider) {
        GpsTracker.logEvent(String.format(
                "Получили GPS данные: lat: %f lon: %f speed: %f time: %s", Double.valueOf(lat),
                Double.valueOf(lon), Double.valueOf(speed), TextFormat.formatTime(false, ts)));
    }

    /**
     * Оповещаем зарегистрированных слушателей об изменении в состоянии системы
     *
     * @param id
     * @param value
     */
    public final void notifyStateChanged(int id, int value) {
        // An id with no stored value counts as 0, so a first report of 0 is not a change.
        // Listeners hear every call, but the extra steps run only on a change. For example,
        // indicator 1 going from 1 to 0 while a poller is pending clears the waiting screen, shows
        // the lost-link hint, calls setActive(false) and plays sound 5; going back to 1 plays
        // sound 6.
        try {
            synchronized (stateListenersLock) {
                int initialState = 0;
                if (listenerStates.indexOfKey(id) >= 0) {
                    initialState = listenerStates.get(id);
                }
                // сохраняем последнее состояние системы
                listenerStates.put(id, value);
                // рассылаем событие всем зарегистрированным слушателям
                for (Iterator iter = stateListeners.iterator(); iter.hasNext();) {
                    PairListener listener = (PairListener) ((TimedValue) iter
                            .next()).getValue();
                    listener.onIndicatorChanged(id, value);
                }
                if (initialState != value) {
                    if (id == 1) {
                        if (value == 0) {
                            boolean wasRequestPending;
                            synchronized (connectivityLock) {
                                wasRequestPending = connectivityTask != null
                                        && !connectivityTask.isDone();
                            }
                            // показываем, только если выполнялась длительная
                            // операция
                            if (wasRequestPending) {
                                clearPresentation();
                                setHint("Связь потеряна.\nПопробуйте выполнить действие через несколько секунд.");
                            }
                            setActive(false);
                        }
                        BaseApplication.getInstance().getSignalManager()
                                .playSound(this, value == 0 ? 5 : 6, true);
                    } else if (id == 2) {
                        BaseApplication.getInstance().getSignalManager()
                                .playSound(this, value == 0 ? 7 : 8, true);
                    }
                }
            }
            // The screen is told outside the listener lock, and only while active.
            ScreenView sc = getServiceClient();
            if (sc != null && active) {
                sc.notifyChanged();
            }
        } catch (Exception e) {
            CameraHelper.showErrorToast(getLogTag(),
                    "Ошибка при уведомлении слушателей об изменении состояния системы: "
                            + id + " " + value,
                    e);
        }
    }

    @Override
    public final void requestData(int id, String text) {
        // The request shows the default waiting screen before it is queued.
        TableRequestPacket entry = new TableRequestPacket();
        entry.addEntry(id, text);
        sendPacketWaiting(entry);
    }

    @Override
    public final void setTitle(String address) {
        try {
            // Shows the connecting indicator with the given address and refreshes lastEventMs.
            markActivity();
            ScreenView sc = getServiceClient();
            if (sc != null) {
                sc.showConnecting(address);
            }
        } catch (Exception e) {
            CameraHelper.showErrorToast(getLogTag(),
                    "Началось подключение к серверу", e);
        }
    }

    @Override
    public final void showMessage(String title, String message) {
        // Added as a global presentation, so it covers the current stack until removed.
        addModel(new ItemListScreen(0, (byte) 0, 0,
                title,
                new TitledTextList(this, message), null, "", null,
                new TitledCodeList(this), 0, null, false));
    }

    @Override
    public final void showNotice(String title, String text,
                                 int delayMs) {
        ItemListScreen model = new ItemListScreen(0, (byte) 0, 0, title,
                new NoticeTextList(this, text),
                null, "", null, new NoticeCodeList(this), 0, null,
                false);
        addModel(model);
        // Only a positive delay schedules the follow-up update of this model; showNotice(text)
        // passes 3000 ms.
        if (delayMs > 0) {
            TaskScheduler.getInstance().addTask(
                    new ScheduledUpdateTask(this, delayMs, model));
        }
    }

    @Override
    public final void broadcast(String category, String action, String data) {
        // Sent as an application-wide broadcast with the category added and the data under the
        // extra key "extra".
        BaseApplication.getInstance().getApplicationContext().sendBroadcast(new Intent(action).addCategory(category)
                .putExtra("extra", data));
    }

    @Override
    public final void enqueueMessage(ArrayList list) {
        MmsQueue.getInstance().enqueueMessage(this, list);
    }

    /**
     * Разбираем полученные от сервера записи ресурсов.
     *
     */
    @Override
    public final void onResourcesReceived(Vector data) {
        // Each row's length field serves as the resource id. Kind 1 stores data, and id 20007 then
        // saves, disconnects, refreshes the screen and reconnects through setVisibleFlag(true).
        // Kinds 2 and 3 store a resource with its flags. Any other kind shows the error label and
        // returns without the final save. For example, rows of kinds 1, 2 and 9 store the first
        // two and stop at the third, unsaved unless an earlier row had id 20007.
        if (data != null) {
            for (Iterator iter = data.iterator(); iter.hasNext();) {
                ru.calbeto.app.data.Packet row = (ru.calbeto.app.data.Packet) iter.next();
                switch (row.kind) {
                    case 1: {
                        ResourceStore.putData(row.length, row.data);
                        if (row.length == 20007) {
                            ResourceStore.save();
                            disconnect();
                            if (this.serviceClient != null) {
                                this.serviceClient.update();
                            }
                            setVisibleFlag(true);
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        ResourceStore.putResource(row.length,
                                row.kind, row.flags, row.data);
                        break;
                    }
                    default: {
                        setLabel(TextFormat.formatTemplate(
                                ResourceStore.getString((short) 159),
                                String.valueOf(row.length)));
                        Log.e(getLogTag(),
                                TextFormat.formatTemplate(
                                        ResourceStore.getString((short) 159),
                                        String.valueOf(row.length)));
                        return;
                    }
                }
            }
            ResourceStore.save();
        }
    }

    @Override
    public final void runOnScreen(Action action) {
        // The finally block stores the same view back. setServiceClient ignores null, so a missing
        // screen is not recorded.
        ScreenView sc = getServiceClient();
        try {
            if (sc != null) {
                sc.runAction(action);
            }
        } finally {
            setServiceClient(sc);
        }
    }

    @Override
    public final void setServiceClient(ScreenView view) {
        // Null is ignored, so once set, the client can be replaced by another view but not
        // cleared.
        synchronized (stateLock) {
            if (view != null) {
                this.serviceClient = view;
            }
        }
    }

    @Override
    public final void addListener(PairListener listener) {
        // Removing the listener first and then appending keeps each listener listed once and moves
        // a re-added one to the end. pushStatus runs after the lock is released, so the new
        // listener gets the current indicators at once.
        BuildFlags.isEnabled();
        synchronized (stateListenersLock) {
            removeListener(listener); // удаляем, при необходимости
            int limit = stateListeners.size();
            for (int i = 0; i < limit; i++) {
                TimedValue value = (TimedValue) stateListeners.elementAt(i);
                if (value.value == listener) {
                    return;
                }
            }
            stateListeners.add(new TimedValue(listener));
        }
        pushStatus(); // немедленно отправляем текущее состояние
    }

    @Override
    public final void setState(ScreenStack state) {
        // switchState lets the old stack react first, and it may change currentState, so the new
        // state is assigned only when it differs or is null. With no current stack, global
        // presentations are discarded and a null state is ignored.
        synchronized (stateChangeLock) {
            if (this.currentState != null) {
                switchState(this.currentState, state);
                // в определенных случаях уведомление может изменить само
                // состояние и/или его представление
                if (state == null || this.currentState != state) {
                    this.currentState = state;
                    // обновляем представление
                    updatePresentation();
                }
            } else {
                if (presentations != null) {
                    presentations.clear();
                }
                // устанавливаем текущее состояние
                if (state != null) {
                    this.currentState = state;
                    // обновляем представление
                    updatePresentation();
                }
            }
        }
    }

    /**
     * Subclasses may override this. The default refreshes the old stack with the incoming one.
     */
    protected void switchState(ScreenStack current, ScreenStack state) {
        if (current != null) {
            current.refreshAll(state);
        }
    }

    @Override
    public final void addModel(ScreenState presentation) {
        // A duplicate is moved to the top instead of being listed twice. A PairListener is
        // registered, which pushes the current status to it, and the screen is rescheduled.
        debug("Добавили глобальное представление: " + presentation);
        if (presentations.contains(presentation)) {
            debug("Глобальное представление уже было в списке - удаляем: "
                    + presentation);
            presentations.remove(presentation);
        }
        presentations.add(presentation);
        suppressed = false;
        // добавляем слушателя при необходимости
        if (presentation instanceof PairListener) {
            addListener((PairListener) presentation);
        }
        updatePresentation();
    }

    /**
     * Отображаем новое представление
     */
    @Override
    public final void pushModel(ScreenState model, String name) {
        // Without a stack, the model is dropped with a debug message. updatePresentation is not
        // called here.
        ScreenStack state = this.currentState;
        if (state != null) {
            state.push(model);
            suppressed = false;
            debug("Добавили представление к состоянию: " + model);
        } else {
            debug("Отсутствует состояние для показа окна: " + name);
        }
    }

    @Override
    public final void sendPacketWaiting(Packet packet) {
        // An empty description selects the default waiting text.
        sendPacketWaiting(packet, "");
    }

    /**
     * Отправляем запись с показом ожидания
     */
    @Override
    public final void sendPacketWaiting(Packet packet, final String description) {
        // The waiting screen and poller start even when packet is null; only the send is skipped.
        if (TextFormat.isNullOrEmpty(description)) {
            startOperation(ResourceStore
                    .getString((short) 202));
        } else {
            startOperation(description);
        }
        if (packet != null) {
            runOnQueue(new PacketSendTask(this, packet));
        }
    }

    @Override
    public final void sendPacketNotifying(Packet packet,
                                    PacketListener opListener) {
        // With a null packet, the listener is called at once on the caller's thread, with a null
        // packet and false.
        if (packet != null) {
            runOnQueue(new PacketSendCallbackTask(this, packet, opListener));
        } else if (opListener != null) {
            opListener.onPacket(this, packet, false);
        }
    }

    @Override
    public final void addConnectionListener(
            ConnectionListener listener) {
        // The list is created lazily, and a listener already present is not added again.
        synchronized (listenersLock) {
            if (listeners == null) {
                listeners = new Vector();
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public final void setEnabledFlag(boolean enabled) {
        active = enabled;
    }

    /**
     * Заново подключаемся к серверу или отсоединяемся
     *
     * @param enabled
     */
    @Override
    public final void setEnabledWith(boolean enabled,
                                     ErrorListener errorHandler) {
        // connectLock serializes reconnects. Unless reset has run, signals are cleared and
        // connected is set. When connecting, the idle timer restarts, and a watchdog thread starts
        // if none runs, or lastEventMs is refreshed if one does. connection.connect is called with
        // the flag either way, so false takes the same path.
        synchronized (connectLock) {
            try {
                if (!stopped) {
                    BaseApplication.getInstance().getSignalManager().clearSignals();
                    connected = enabled;
                    if (connected) {
                        lastActivityMs = System.currentTimeMillis();
                        if (connectionMonitor == null) {
                            synchronized (timeLock) {
                                // Clears any leftover watchdog state under the same lock before
                                // the new thread starts.
                                stopConnectionMonitor();
                                lastEventMs = System.currentTimeMillis();
                                monitorRunning = true;
                                // запускаем процедуру слежения за
                                // связью
                                connectionMonitor = new ConnectionWatchdog(this);
                                connectionMonitor.setName("Монитор подключения - организует разрыв связи через 60 сек.");
                                connectionMonitor.start();
                            }
                        } else {
                            markActivity();
                        }
                    }
                    // запускаем процесс установления связи
                    connection.connect(getServerAddress(), enabled,
                            errorHandler);
                }
            } catch (ProtocolException e) {
                // A ProtocolException goes to the caller's handler when one is given, and is
                // logged in either case.
                if (errorHandler != null) {
                    errorHandler.onError(e);
                }
                CameraHelper.showErrorToast(getLogTag(),
                        "Подключиться не удалось", e);
            }
        }
    }

    @Override
    public final boolean isReady() {
        return active;
    }

    /**
     * Вызывается при необходимости проверить возможность обработки сообщения (
     * реализует управление фокусом).
     *
     * @return true если сообщение обработано, иначе false
     */
    @Override
    public boolean checkItem(AppViewController controller, int keyCode) {
        // The default focus rule delegates to the controller; subclasses may override it.
        return controller.canHandle(keyCode);
    }

    @Override
    public final ScreenView getServiceClient() {
        synchronized (stateLock) {
            return this.serviceClient;
        }
    }

    /**
     * Уведомляет класс о получении от устройства состояния
     *
     * @param state
     */
    @Override
    public final void onGpsStateChanged(int state) {
        // The state is stored first, and listeners are told from the pending-task queue rather
        // than on the thread that delivered the GPS callback.
        GpsTracker.logEvent("Изменилось состояние GPS с точки зрения службы: " + state);
        this.gpsState = state;
        runOnQueue(new GpsStateNotifyTask(this));
    }

    /**
     * Базовая функция, которую необходимо переопределить. Ее используют для
     * специальных действий по установке значений.
     */
    @Override
    public void onDialogAnswer(int id, int value) {
    }

    /**
     * Отправляем простую строку
     */
    protected final void sendMessage(String message) {
        // Queued with retries through sendPacket, as text of type 2.
        sendPacket(new TextMessagePacket((byte) 2, message));
    }

    @Override
    public final void showSizedMessage(String title, String message) {
        showMessage(title, message);
    }

    @Override
    public final void setItems(Vector vector) {
        BuildFlags.isEnabled();
        ScreenStack state = this.currentState;
        // List updates go to the screen's thread only when the current state is an
        // ItemListStackEntry.
        if (state != null && state instanceof ItemListStackEntry) {
            runOnScreen(new UpdateListTask(this, state, vector));
        }
    }

    @Override
    public final void removeListener(PairListener listener) {
        // Matches by identity on the wrapper's value and removes only the first match.
        BuildFlags.isEnabled();
        synchronized (stateListenersLock) {
            int limit = stateListeners.size();
            for (int i = 0; i < limit; i++) {
                TimedValue value = (TimedValue) stateListeners.elementAt(i);
                if (value.value == listener) {
                    stateListeners.removeElementAt(i);
                    return;
                }
            }
        }
    }

    @Override
    public final void removeModel(ScreenState presentation) {
        // A global presentation is removed, refreshed and redrawn. One not in the global list is
        // popped from currentState, and the method returns without refresh or update. With no
        // stack, it is only refreshed and redrawn. The listener is removed in every non-null case.
        debug("Удаляем представление: " + presentation);
        if (presentation != null) {
            presentation.onAttach(this);
            // убираем слушателей
            if (presentation instanceof PairListener) {
                removeListener((PairListener) presentation);
            }
            if (presentations.contains(presentation)) {
                debug("Представление было в списке глобальных - удаляем: "
                        + presentation);
                presentations.remove(presentation);
            } else {
                if (this.currentState != null) {
                    debug("Представление удаляем из состояния: " + presentation);
                    this.currentState.pop(presentation);
                    return;
                }
            }
            presentation.refresh();
            updatePresentation();
        }
    }

    @Override
    public final void sendPacket(Packet packet) {
        if (packet != null) {
            // Unlike sendPacketWaiting, no waiting screen is shown.
            runOnQueue(new PacketSendRetryTask(this, packet));
        }
    }

    @Override
    public final void setVisibleFlag(boolean visible) {
        // Reconnects or disconnects using the connection's shared error listener.
        setEnabledWith(visible, SocketConnection.errorListener);
    }

    /**
     * Activity class launched when the notification is tapped.
     */
    @Override
    public abstract Class getType();

    @Override
    public final void showError(String description) {
        // Shows the description on the waiting screen and starts the poller, as a waiting send
        // without a packet would.
        startOperation(description);
    }

    protected void onRequestPrepared(Packet packet) {
    }

    /**
     * dismiss zeroes both timers first. When connecting, lastActivityMs is then set to now, so
     * isEmpty reports activity for the next idleTimeoutMs. Indicator 1 goes to listeners either
     * way.
     */
    protected void setConnecting(boolean connecting) {
        dismiss();
        notifyStateChanged(1, connecting ? 1 : 0);
        if (connecting) {
            lastActivityMs = System.currentTimeMillis();
        }
    }

    @Override
    public final boolean isSelected(int keyCode) {
        return BinaryUtils.isSeparatorChar(keyCode);
    }

    /**
     * Used as the notification text in onCreate and showNotification.
     */
    protected abstract String getTitle();

    protected ScreenState getPresentationItem(int itemId) {
        return null;
    }

    @Override
    public final void callPhone(String number) {
        // Null or empty numbers are ignored.
        if (!TextFormat.isNullOrEmpty(number)) {
            runOnQueue(new CallPhoneTask(this, number));
        }
    }

    /**
     * Обработка подтверждения подключения. Если состояние отсутствует или
     * соединение установлено, параметры не применяются.
     *
     */
    @Override
    public void onConnectionConfirmed(Packet packet) {
        // Without an open state, parameters from the TablePacket are applied, the waiting screen
        // is cleared, the idle timer restarts, and a terminal monitor thread starts if none runs.
        // The packet must be a TablePacket on that path. Confirmation packet 5 is then attempted
        // in every case, followed by onConnected and resetting connected to false.
        if (!hasOpenState()) {
            BaseApplication.getInstance().setParameters(((TablePacket) packet).getTable());
            onRequestPrepared(packet);
            getServiceClient();
            clearPresentation();
            lastActivityMs = System
                    .currentTimeMillis();
            synchronized (monitorLock) {
                if (monitorRunnable == null) {
                    monitorRunnable = createMonitorTask();
                    monitorThread = new Thread(null,
                            monitorRunnable,
                            "Контроллер мониторинга терминала");
                    monitorThread.start();
                    Logger.init();
                }
            }
        }
        try {
            connection.send(new SimplePacket(5));
            onConnected();
            connected = false;
        } catch (ProtocolException e) {
            CameraHelper.showErrorToast(getLogTag(),
                    "Ошибка при подтверждении подключения", e);
        }
    }

    @Override
    public void onCameraResult(boolean taken) {
        if (taken) {
            // The photo is read from FileUtils.storagePath. Nothing happens unless taken is true
            // and that file exists.
            final String filePath = FileUtils.storagePath;
            boolean exists = new File(filePath).exists();
            try {
                if (exists) {
                    byte[] buffer = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode reads the image size without loading pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;
                    final int maxWidth = 800;
                    final int maxHeight = 600;
                    // Integer division picks the smaller whole ratio to 800x600. For example,
                    // 3264x2448 gives min(4, 4) = 4, a quarter-size decode; 640x480 gives 0, which
                    // BitmapFactory treats as 1.
                    int scaleFactor = Math.min(imageWidth / maxWidth, imageHeight / maxHeight);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scaleFactor;
                    options.inPurgeable = true;
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                    bitmap = CameraHelper.loadRotatedBitmap(filePath,
                            bitmap, options);
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The image is encoded as JPEG at quality 100. On failure, the buffer
                        // stays null and nothing is sent.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        buffer = out.toByteArray();
                        out.flush();
                    } catch (Exception ex) {
                        CameraHelper.logWarning("Ошибка при конвертации файла "
                                + filePath, ex);
                        ex.printStackTrace();
                    }
                    if (buffer != null) {
                        BuildFlags.isEnabled();
                        ScreenState state = this.currentState.peek();
                        try {
                            int multimediaKind = 0;
                            // Only a TimedRequest on top supplies the media kind; any other
                            // screen sends kind 0.
                            if (state != null
                                    && state instanceof TimedRequest) {
                                multimediaKind = ((TimedRequest) state).getId();
                            }
                            // Sent through the waiting path, so a "Отправка фото..." waiting
                            // screen shows while the packet is queued.
                            sendPacketWaiting(new DataChunkPacket(
                                            multimediaKind, 1, buffer),
                                    "Отправка фото...");
                        } finally {
                            // The top screen is removed even if building or queuing the packet
                            // throws.
                            if (state != null) {
                                removeModel(state);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                CameraHelper.reportError("Ошибка при получении снимка с камеры", ex);
            }
        }
    }

    /**
     * Used as the notification's title.
     */
    protected abstract String getChannelName();

    @Override
    public final void requestScreen(int param) {
        BuildFlags.isEnabled();
        // Queued with retries, with no waiting screen.
        sendPacket(new IntegerRecord(param));
    }

    @Override
    public final void callPhoneLater(String number) {
        if (!TextFormat.isNullOrEmpty(number)) {
            // Null or empty numbers are ignored. DelayedMessageTask receives the service twice.
            runOnQueue(new DelayedMessageTask(this, this, number));
        }
    }

    @Override
    public final void disconnectWithMessage(Packet packet) {
        // сбрасываем возможные прошлые установки
        connected = false;
        ScreenView sc = getServiceClient();
        if (sc != null) {
            // The packet must be a ValuePacket. Its value is shown before the connection is
            // closed.
            sc.showMessage(((ValuePacket) packet).getValue());
        }
        connection.disconnect();
    }

    @Override
    public final void setActive(boolean notify) {
        // Only a change of value proceeds. ConnectionListeners are copied under listenersLock and
        // notified on a new thread after the lock is released. For example, a first
        // setActive(true) starts ConnectionStateTask and, with listeners present, one
        // ListenerNotifier; a second true returns at once; a following false starts another
        // notifier.
        Object[] nextListeners;
        synchronized (listenersLock) {
            if (listenersNotified == notify) {
                return;
            }
            listenersNotified = notify;
            // The ConnectionStateTask thread is started once for the service's lifetime, on the first
            // transition.
            if (!notifierStarted) {
                notifierStarted = true;
                new Thread(
                        new ConnectionStateTask(this),
                        "Уведомление слушателей об изменении состояния подключения")
                        .start();
            }
            if (listeners == null) {
                return;
            }
            nextListeners = listeners.toArray();
        }
        if (nextListeners != null && nextListeners.length != 0) {
            new Thread(new ListenerNotifier(this, nextListeners, this,
                    notify),
                    "Уведомление слушателей об изменении состояния подключения")
                    .start();
        }
    }

    /**
     * Shown as a toast in onDestroy.
     */
    protected abstract String getNotificationText();

    @Override
    public final void changeTheme(int theme) {
        // Theme calls here and in selectTheme and applyTheme reach the screen only when one is
        // attached.
        ScreenView sc = getServiceClient();
        if (sc != null) {
            sc.changeTheme(theme);
        }
    }

    @Override
    public final void setLabel(String message) {
        // показываем информационное окошко
        // Selectable, as the app's other closable screens: Close and Back remove it.
        ItemListScreen screen = new ItemListScreen(0, (byte) 0, 0,
                ResourceStore.getString((short) 165),
                new InfoTextList(this, message), null, "", null,
                new InfoCodeList(this), 0, null, false);
        screen.setSelectable(true);
        addModel(screen);
    }

    public final void selectTheme(int index) {
        ScreenView sc = getServiceClient();
        if (sc != null) {
            sc.selectTheme(index);
        }
    }

    /**
     * Each call adds a new hint screen on top.
     */
    @Override
    public final void setHint(String message) {
        addModel(new ItemListScreen(0, (byte) 0, 0,
                ResourceStore.getString((short) 187),
                new HintTextList(this, message), null, "", null,
                new HintCodeList(this), 0, null, false));
    }

    @Override
    public final boolean clearActivity() {
        // Returns false in every case.
        this.activity = null;
        return false;
    }

    @Override
    public final void reset() {
        // stopped is set first, so setEnabledWith and onStartCommand ignore anything arriving
        // during shutdown. System.exit(1) then ends the whole process, not only the service.
        this.stopped = true;
        if (this.serviceClient != null) {
            this.serviceClient.reset();
        }
        stopSelf();
        System.exit(1);
    }

    @Override
    public final void applyTheme(int value) {
        ScreenView sc = getServiceClient();
        if (sc != null) {
            sc.applyTheme(value);
        }
    }

    @Override
    public final void showNotice(String text) {
        // Uses a null title and noticeDelayMs.
        showNotice(null, text, noticeDelayMs);
    }

    @Override
    public final void askExit() {
        // The dialog is kept in a field so dismissAlert() can remove this same instance later.
        alertDialog = new ButtonState(
                "",
                ResourceStore.getString((short) 139) + "?",
                ResourceStore.getString((short) 190),
                new ResetClickListener(this),
                ResourceStore.getString((short) 191),
                new DismissAlertClickListener(this));
        alertDialog.setSelectable(true);
        addModel(alertDialog);
    }

    @Override
    public final void showNotification(int state) {
        // The old notification is cancelled and rebuilt with the icon from iconFor(state). A state
        // outside 0 to 2 keeps the previous Notification object, which startForeground then
        // reposts. The launch intent uses FLAG_ACTIVITY_CLEAR_TOP for the getType() activity.
        notificationManager.cancel(7770);
        notifyState = state;
        String message = getTitle();
        launchIntent = new Intent(this, getType());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
        // иконка уведомления зависит от текущего состояния
        switch (state) {
            case 0:
                notification = new Notification(iconFor(0), message, System.currentTimeMillis());
                notification.setLatestEventInfo(getApplicationContext(), getChannelName(), message,
                        contentIntent);
                break;
            case 1:
                notification = new Notification(iconFor(1), message, System.currentTimeMillis());
                notification.setLatestEventInfo(getApplicationContext(), getChannelName(), message,
                        contentIntent);
                break;
            case 2:
                notification = new Notification(iconFor(2), message, System.currentTimeMillis());
                notification.setLatestEventInfo(getApplicationContext(), getChannelName(), message,
                        contentIntent);
                break;
            default:
                break;
        }
        startForeground(7770, notification);
    }

    final void dismissAlert() {
        // alertDialog is not cleared, so a second call finds it outside the global list and only
        // removes its listener.
        removePresentation(alertDialog, true);
    }

    @Override
    public final void dismiss() {
        // Zeroing both timers makes the next isEmpty call start a fresh grace window.
        lastActivityMs = 0L;
        lastResetMs = 0L;
    }

    @Override
    public final void refreshAll() {
        // Counts as activity for isEmpty for the next idleTimeoutMs.
        lastActivityMs = System.currentTimeMillis();
    }

    @Override
    public final boolean isEmpty() {
        // Both timestamps at zero means the timers were just reset by dismiss(), disconnect() or
        // dropConnection(). The first call then starts the grace window from now. Later calls keep
        // that start until lastResetMs is zeroed again.
        if (lastActivityMs == 0L && lastResetMs == 0L) {
            lastResetMs = System.currentTimeMillis();
        }
        final long timeMs = System.currentTimeMillis();
        // With the default 60000 ms: right after a reset while online, the first clause holds for
        // 60 s. Once activity is recorded, it holds at 10 s and fails at 70 s. Math.abs turns a
        // negative difference, such as a clock moved backwards, into a positive age.
        return (isOnline() && lastActivityMs == 0L
                && Math.abs(timeMs - lastResetMs) < idleTimeoutMs)
                || (Math.abs(timeMs - lastActivityMs) < idleTimeoutMs);
    }

    @Override
    public final Object getDataLock() {
        // Shared object for other components to synchronize on. This class itself does not lock
        // it.
        return dataLock;
    }

    @Override
    public final void disconnect() {
        // The timers are zeroed before the socket closes. The monitor thread, the watchdog and GPS
        // are then stopped in that order.
        BuildFlags.isEnabled();
        lastResetMs = 0L;
        lastActivityMs = 0L;
        connection.disconnect();
        stopMonitorThread();
        stopConnectionMonitor();
        gpsManager.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is published on BaseApplication before the connection is built.
        BaseApplication.appService = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String notificationText = getTitle();
        notification = new Notification(ru.calbeto.taxi.driver.R.drawable.maxima64, notificationText,
                System.currentTimeMillis());
        launchIntent = new Intent(this, getType());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("startFromActivity", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                launchIntent, 0);
        notification.setLatestEventInfo(this, getChannelName(), notificationText,
                contentIntent);
        // Foreground with notification id 7770. showNotification cancels and reposts under the
        // same id, and onDestroy cancels it.
        startForeground(7770, notification);
        gpsManager = GpsTracker.getInstance(BaseApplication.getInstance());
        gpsManager.addStateListener(this);
        // Registers for both GPS state changes and position updates.
        GpsTracker.addListener(this);
        // создаем объекты соединения
        synchronized (connectLock) {
            // Built once under connectLock: the connection, its PacketWorker and the processing
            // thread that runs the worker.
            if (connection == null) {
                connection = createConnectionImpl();
                packetHandler = createPacketWorker(this.connection);
                processingThread = new Thread(null, packetHandler,
                        "Обработка полученых от сервера пакетов");
                processingThread.start();
                String message = "Создали подключение к серверу: " + connection;
                Logger.init();
            }
        }
        Toast.makeText(this, "Сервис запущен", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        // The notification is cancelled, the connection and worker are stopped, GPS listeners are
        // removed, and then the monitor and watchdog are stopped. The queue runner only gets its
        // ready flag set, under its own lock.
        notificationManager.cancel(7770);
        connection.stop();
        packetHandler.stop();
        gpsManager.removeStateListener(this);
        GpsTracker.removeListener(this);
        stopMonitorThread();
        stopConnectionMonitor();
        if (queueRunner != null) {
            final PendingTaskRunner task = queueRunner;
            synchronized (task.lock) {
                task.ready = true;
            }
        }
        Toast.makeText(this, getNotificationText(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any intent after reset, stops the service. Otherwise the first
        // matching boolean extra decides: startFromActivity, activityOnResume and
        // activityOnResumeEx set active, the last also clearing suppressed; activityOnPause
        // changes nothing; none of them stops the service. START_NOT_STICKY keeps Android from
        // recreating the service on its own after it is killed.
        if (!stopped && intent != null) {
            debug("Received start id " + startId + ": " + intent);
            Bundle extras = intent.getExtras() == null ? Bundle.EMPTY : intent.getExtras();
            if (extras.getBoolean("startFromActivity", false)) {
                BuildFlags.isEnabled();
                active = true;
            } else if (extras.getBoolean("activityOnPause", false)) {
                // приложение приостановлено
                BuildFlags.isEnabled();
            } else if (extras.getBoolean("activityOnResume", false)) {
                // приложение возобновлено
                BuildFlags.isEnabled();
                active = true;
            } else if (extras.getBoolean("activityOnResumeEx", false)) {
                // приложение возобновлено
                BuildFlags.isEnabled();
                active = true;
                suppressed = false;
            } else {
                this.stopSelf();
            }
        } else {
            debug("Received start id " + startId + ": " + intent
                    + " but service is terminated");
            this.stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void dropConnection() {
        // Like disconnect, but the monitor thread, the watchdog and GPS keep running.
        BuildFlags.isEnabled();
        lastResetMs = 0L;
        lastActivityMs = 0L;
        connection.disconnect();
    }

    /**
     * Создаем в сервисе соединение с сервером
     *
     */
    protected synchronized SocketConnection createConnectionImpl() {
        // Synchronized and cached, so only one SocketConnection is built. onCreate stores the
        // result in connection.
        if (this.connectionImpl == null) {
            this.connectionImpl = new SocketConnection(this, createPacketHandler(), getLogTag());
        }
        return this.connectionImpl;
    }

    protected PacketParser createPacketHandler() {
        // Override to supply another parser for SocketConnection.
        return new PacketParser();
    }

    /**
     * Log tag, also passed to PacketWorker and SocketConnection.
     */
    protected abstract String getLogTag();

    @Override
    public final void scrollToEnd() {
        synchronized (stateLock) {
        }
    }

    /**
     * Read on each setEnabledWith call.
     */
    public abstract String getServerAddress();

    @Override
    public abstract String getText();

    @Override
    public final void finish() {
        // Clears the connection wish and stops both monitor threads. The socket itself is not
        // closed here.
        connected = false;
        stopMonitorThread();
        stopConnectionMonitor();
    }

    @Override
    public final boolean isOpen() {
        return connected;
    }

    @Override
    public final void onConnectFailed() {
        // The screen is cleared and indicator 1 set to 0. If a connection is still wanted,
        // lastEventMs is refreshed and setVisibleFlag(true) tries again. Exceptions end as a
        // toast.
        try {
            ScreenView sc = getServiceClient();
            if (sc != null) {
                sc.clear();
            }
            setConnecting(false);
            if (connected) {
                getText();
                markActivity();
                setVisibleFlag(connected);
            }
        } catch (Exception e) {
            CameraHelper.showErrorToast(getLogTag(),
                    "Подключение к серверу не удалось",
                    e);
        }
    }

    @Override
    public final void onSocketOpened() {
        // Hides the connecting indicator and, when a connection is wanted and a screen is
        // attached, shows the initialisation waiting screen. Then the watchdog is stopped and
        // indicator 1 set to 1, which restarts the idle timer.
        try {
            ScreenView sc = getServiceClient();
            if (sc != null) {
                sc.hideConnecting();
                if (connected) {
                    startOperation("Инициализация подключения...");
                }
            }
            stopConnectionMonitor();
            setConnecting(true);
        } catch (Exception e) {
            CameraHelper.showErrorToast(getLogTag(), "К серверу подключились удачно", e);
        }
    }

}
