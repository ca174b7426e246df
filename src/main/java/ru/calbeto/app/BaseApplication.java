/*
 * Process-wide application object, created before any activity or service, that holds what they
 * share: the singleton instance, the preferences, a screen wake lock, a lazily made vibrator and
 * sound manager, the service reference, and a correction for the device clock. onCreate sets the
 * instance first, then loads the status icons and preferences, acquires the wake lock and
 * initializes sounds. onTerminate releases the lock, stops GPS tracking and refreshes the sounds.
 * Subclasses build the option tree and may remap command codes.
 */
package ru.calbeto.app;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.settings.GroupOption;
import ru.calbeto.app.settings.Option;
import ru.calbeto.app.data.Controller;
import ru.calbeto.location.GpsTracker;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.Logger;
import ru.calbeto.support.misc.SoundManager;
import ru.calbeto.taxi.driver.R;

/**
 * Абстрактное приложение, включающее в себя всю среду исполнения
 * Создаётся вне зависимости от активностей и служб, которые тоже в нём размещаются
 */
public abstract class BaseApplication extends Application {

	public static String appName = "Maxima";
	public static String appVersion = "1.0.0";

	public static Controller appService;
	
	public String label = "";	
	
	public static String getStorageDir() {
		// Spaces are removed from appName, so a name such as "My App" yields the folder "MyApp"
		// under the fixed root.
		return "/Maxima/" + appName.replaceAll(" ", "") + File.separator;
	}

	/**
	 * Синглтон
	 */
	private static BaseApplication instance;

	/**
	 * Управляемые компоненты приложения
	 */
	protected GroupOption component;
	
	/**
	 * Дополнительные параметры
	 */
	protected Hashtable parameters;
	
	/**
	 * Тема приложения
	 */
	private int theme;

	/**
	 * Сервис 
	 */
	private Controller service;
	
	public int pendingCount;
	
	/**
	 * Менеджер питания
	 */
	private PowerManager powerManager;

	/**
	 * Блокировка питания
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Вибросигнал
	 */
	private Vibrator vibrator;

	/**
	 * Управление настройками приложения
	 */
	private AppSettings preferences;
	
	/**
	 * Для выставления времени
	 */
	private long lastTickMillis = 0;
	private long lastSyncMillis = 0;
	private long lastOffsetMillis = 0;
	private long timeShift = 0;
	private long baseTime = 0;
	private Object timeLock = new Object();
	private Object signalLock = new Object();	
	private Object vibratorLock = new Object();

	/**
	 * Список заблокированных команд
	 */
	protected Vector blockedCodes;

	public static final BaseApplication getInstance() {
		return instance;
	}

	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	// ---------------------------------------------------
	
	/**
	 * Простое уничтожение UI-ресурсов при переключении страниц
	 */
	public static void releaseItem(Option item) {
		// Drops the view references of an option and, recursively, of all its children; a null
		// item ends the walk.
		if (item == null) {
			return;
		}
		item.view = null;
		item.labelView = null;
		item.valueView = null;
		item.imageView = null;
		Vector children = item.getChildren();
		if (children != null) {
			for (Option child : (Vector<Option>) children) {
				releaseItem(child);
			}
		}
	}

	// ---------------------------------------------------
	
	/**
	 * Для выставления времени
	 */
	private synchronized void refreshTimers() {
		
	}
	
	private long getBaseTime() {
		synchronized (timeLock) {
			return baseTime;
		}
	}
	
	/**
	 * Clears all clock tracking and sets baseTime outright, whereas initBaseTime only sets it
	 * while it is 0.
	 */
	public final void resetClock(long time) {
		synchronized (timeLock) {
			lastTickMillis = 0;
			lastSyncMillis = 0;
			lastOffsetMillis = 0;
			timeShift = 0;
			baseTime = time;
			refreshTimers();
		}
	}
	
	/**
	 * Создание управляемых компонентов
	 */
	public abstract GroupOption createComponent();

	/**
	 * Установка дополнительный параметров
	 * @param parameters
	 */
	public void setParameters(Hashtable parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Установка сервиса управления
	 * @param service
	 */
	public final void setService(Controller service) {
		this.service = service;
	}

	/**
	 * Проверка глушения опций
	 */
	public final boolean isCodeAllowed(int code) {
		// Only the low byte counts, and it is checked both as unsigned and as signed: 456 becomes
		// 200, which is blocked when the list holds 200 or -56. Entries must be Integer values.
		// Without a list, every code is allowed.
		code &= 0xFF;
		return blockedCodes == null || !blockedCodes.contains(code) && !blockedCodes.contains((int) ((byte) code));
	}

	/**
	 * Настройки приложения
	 */
	public final AppSettings getPreferences() {
		return preferences;
	}

	/**
	 * Корректировка кода команды
	 */
	public int mapCode(int code) {
		// Identity here; subclasses may override it to remap codes.
		return code;
	}

	/**
	 * Вибросигнал заданной длительности в секундах
	 */
	public final void vibrate(int seconds) {
		synchronized (vibratorLock) {
			// The vibrator is looked up once. If the lookup yields null, it is tried again on the
			// next call.
			if (vibrator == null) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			}
			if (vibrator != null) {
				// Seconds become milliseconds, so 3 gives 3000.
				vibrator.vibrate(seconds * 1000);
			}
		}
	}

	/**
	 * Синхронизация даты/времени
	 * 
	 * @param time
	 */
	public final void initBaseTime(long time) {
		synchronized (timeLock) {
			// Sets baseTime only while it is still 0; later calls leave it unchanged.
			if (baseTime == 0) {
				baseTime = time;
			}
			refreshTimers();
		}
	}

	/**
	 * Получение подправленного времени
	 */
	public final long getAdjustedTime() {
		long time = System.currentTimeMillis();
		boolean shift = false;
		// A gap of more than five minutes between calls is taken as a device clock jump and
		// cancelled through timeShift. With last 1,000,000 and now 1,600,000, -600,000 is added,
		// so the result continues from 1,000,000 plus the base.
		if (lastTickMillis > 0 && Math.abs(time - lastTickMillis) > 5 * 60 * 1000) {
			shift = true;
			timeShift += lastTickMillis - time;
		}
		lastTickMillis = time;
		time += getBaseTime();
		// Without a tick jump, a move of more than five minutes in the base-adjusted time calls
		// initBaseTime with the previous offset, which has effect only while baseTime is 0.
		if (lastSyncMillis > 0 && Math.abs(time - lastSyncMillis) > 5 * 60 * 1000 && !shift) {
			initBaseTime(lastOffsetMillis);
		}
		lastSyncMillis = time;
		lastOffsetMillis = getBaseTime();
		return time + timeShift;

	}

	/**
	 * Синглтон
	 */
	private SoundManager signalManager;

	public final SoundManager getSignalManager() {
		synchronized (signalLock) {
			// Created on first use under signalLock.
			if (signalManager == null) {
				signalManager = createSignalManager();
			}
		}
		return signalManager;
	}

	public final void resetSignalManager() {
		synchronized (signalLock) {
			// Requires an existing manager. After it is refreshed and dropped, initSignals builds
			// and initializes a new one.
			signalManager.refresh();
			signalManager = null;
		}
		initSignals();
	}

	protected SoundManager createSignalManager() {
		return new SoundManager();
	}

	/**
	 * Инициализация сигналов
	 */
	protected void initSignals() {
		try {
			getSignalManager().initialize(getApplicationContext());
		} catch (Exception e) {
			// Failures are logged rather than thrown, so onCreate still completes.
			Logger.logError("Ошибка при инициализации сигналов", e);
		}
	}

	public final Controller getService() {
		return service;
	}

	/**
	 * The screen that shows the service, to be told of changes; null while no screen is attached.
	 */
	public final ScreenView getNotifier() {
		return service.getServiceClient();
	}

	/**
	 * Makes sure the signal manager exists and is initialized. The manager's own guard makes a
	 * repeated call do nothing, and after refresh it initializes the manager again.
	 */
	public final void ensureInitialized() {
		getSignalManager().initialize(getApplicationContext());
	}

	public final int getThemeId() {
		return theme;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getInstance works for everything after it, including code reached from
		// initSignals.
		instance = this;
		CameraHelper.app = this;

		StatusIcons.connectionFail = getResources().getDrawable(R.drawable.connection_fail);
		StatusIcons.connectionOk = getResources().getDrawable(R.drawable.connection_ok);
		StatusIcons.gpsOff = getResources().getDrawable(R.drawable.gps_off);
		StatusIcons.gpsStarting = getResources().getDrawable(R.drawable.gps_starting);
		StatusIcons.gpsStarted = getResources().getDrawable(R.drawable.gps_started);
		
		preferences = new AppSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A screen-bright wake lock, held with no timeout from startup until onTerminate releases
		// it.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, appName);
		wakeLock.acquire();

		initSignals();
	}

	@Override
	public void onTerminate() {
		try {
			wakeLock.release();
			GpsTracker.getInstance(this).clearAndStop();
			getSignalManager().refresh();
			super.onTerminate();
		} catch (Exception e) {
			Logger.logError("Ошибка при завершении приложения", e);
		}
	}

	@Override
	public void setTheme(int theme) {
		// Recorded so that getThemeId reports the theme last set.
		this.theme = theme;
		super.setTheme(theme);
	}

}
