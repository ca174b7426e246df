package ru.calbeto.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;

/**
 * Слушатель базовых данных, таких как широта/долгота, направление движения, скорость и т.п.
 * Данный класс является обёрткой для LocationListener
 */
public final class GpsTracker implements LocationListener
{
	private Application application;

	//кэш последних полученных координат
	private static double latitude;
	private static double longitude;
	private static long lastFixTime;
	private static double bearing;
	/**
	 * 90000 ms is 1.5 minutes, the cache age limit that getPosition documents.
	 */
	private static long lastFixCacheLimit = 90000; //время протухания данных в кеше в мсек.

	private Location lastLocation;

	/**
	 * Both limits are passed to requestLocationUpdates in start().
	 */
	private static long minUpdateInterval = 1000;//минимальное время между обновлениями в мсек
	private static float minDistance = 3;//минимальное расстояние между обновлениями в метрах
	private long lastUpdateTime;//время последнего обновления (метка)
	//текущее состояние:
	//0 - выключен;
	//1 - включен и ок;
	//2 - включен и привязан к треку
	private int state = 0;
	/**
	 * Guards state and stateListeners. Listeners are called while it is held, so onGpsStateChanged
	 * must not add or remove state listeners, because the Vector is being iterated.
	 */
	private Object stateLock = new Object();
	//true, если получены ненулевые координаты
	private boolean hasCoordinates = false;

	//LocationManager для управления локейшн-сервисом
	private LocationManager locationManager;
	//слушатели смены состояния
	private Vector stateListeners;
	//слушатели изменения координат
	private static Vector listeners = new Vector();
	//флаг активности - включён ли сервис
	private boolean started = false;
	/**
	 * Makes start() and stop() idempotent: each runs only on a change of the started flag.
	 */
	private Object startLock = new Object();
	//блокировка кеша координат
	private static Object positionLock = new Object();
	//singleton
	private static GpsTracker instance;

	//блокировка обработки обновлений позиции
	private Object updateLock = new Object();

	//количество спутников (из extras в onStatusChanged)
	public static int satelliteCount = 0;

	/**
	 * Singleton метод получения слушателя местоположения
	 *
	 * @return экземпляр GpsTracker
	 */
	public synchronized static final GpsTracker getInstance(Application application)
	{
		// The application argument is used only on the first call. Later calls return the existing
		// instance and ignore it.
		if (instance == null)
		{
			instance = new GpsTracker(application);
			BuildFlags.isEnabled();
		}
		return instance;
	}

	/**
	 * Смена состояния системы геопозиционирования с оповещением слушателей:
	 * 0 - выключено,
	 * 1 - включено,
	 * 2 - включено и привязано к треку
	 *
	 * @param mode значение от 0 до 2
	 */
	private void notifyState(int mode)
	{
		synchronized (this.stateLock)
		{
			this.state = mode;
			Iterator iter = this.stateListeners.iterator();
			GpsStateListener listener;
			while (iter.hasNext())
			{
				listener = (GpsStateListener)iter.next();
				listener.onGpsStateChanged(mode);
			}
			iter = null;
			listener = null;
		}
	}

	/**
	 * Листенер для получения данных по положению
	 */
	private GpsTracker(Application application)
	{
		this.application = application;
		this.locationManager = (LocationManager)application.getSystemService(Context.LOCATION_SERVICE);
		this.stateListeners = new Vector();
	}

	/******************************************************************************************************************/
	/* Кеширование данных                                                                                             */
	/******************************************************************************************************************/
	/**
	 * Добавить в список актуальные данные кеша позиционирования (широта, долгота, направление)
	 *
	 * @param gpsInfo
	 * @return true, если данные кеша не устарели
	 */
	public final static boolean fillCachedFix(Vector gpsInfo)
	{
		boolean result = false;
		long currentTime = BaseApplication.getInstance().getAdjustedTime();
		synchronized (positionLock)
		{
			// A fix counts only if its age is strictly between 0 and 90000 ms. Before the first
			// fix lastFixTime is 0, so the age is huge and the cache is stale. A fix stamped at or
			// after the current time also counts as stale.
			if ((currentTime - lastFixTime < lastFixCacheLimit) && (currentTime - lastFixTime > 0))
			{
				// Appends without clearing, so callers pass an empty vector to get lat, lon and
				// bearing at indexes 0 to 2.
				gpsInfo.add(Double.valueOf(latitude));
				gpsInfo.add(Double.valueOf(longitude));
				gpsInfo.add(Double.valueOf(bearing));
				result = true;
			}
		}
		return result;
	}

	/**
	 * Зарегистрировать слушателя изменения координат
	 *
	 * @param listener
	 */
	public static void addListener(PositionListener listener)
	{
		synchronized (listeners)
		{
			BuildFlags.isEnabled();
			if (!listeners.contains(listener)) listeners.add(listener);
		}
	}

	/**
	 * Удалить слушателя из очереди
	 *
	 * @param listener
	 */
	public static void removeListener(PositionListener listener)
	{
		synchronized (listeners)
		{
			BuildFlags.isEnabled();
			if (listeners.contains(listener)) listeners.remove(listener);
		}
	}

	/**
	 * Получить данные о текущей позиции в порядке приоритета:<br/>
	 * 1) кэшированные данные (не старше 1.5 мин)
	 * 2) геокодирование адреса (если задан)
	 *
	 * @param gpsData - Vector ([0] - lat,[1] - lon,[2] - направление или точность)
	 */
	public static final boolean getPosition(Vector gpsData)
	{
		boolean result = true;
		// On a cache miss nothing has been added to gpsData, so geocoding starts from the caller's
		// vector as given.
		if (!fillCachedFix(gpsData))
		{
			if (!TextFormat.isNullOrEmpty(BaseApplication.getInstance().label) && MapLauncher.geocodeAddress(BaseApplication.getInstance().label, gpsData))
			{
				// geocodeAddress puts the postal code at index 2. It is replaced with 0.0 so it is
				// not read as a bearing.
				if (gpsData.size() > 2) gpsData.set(2, 0.0d);
			}
			else
				result = false;
		}
		return result;
	}

	/**
	 * Получить текущую широту (последнее обновление)
	 *
	 * @return
	 */
	public static double getLatitude()
	{
		return latitude;
	}

	/**
	 * Получить текущую долготу (последнее обновление)
	 *
	 * @return
	 */
	public static double getLongitude()
	{
		return longitude;
	}

	/**
	 * Точка отладочного вывода; текст сообщения не используется
	 */
	public final static void logEvent(String msg)
	{
		BuildFlags.isEnabled();
	}

	/******************************************************************************************************************/
	/* Обработка позиционных данных                                                                                   */
	/******************************************************************************************************************/
	/**
	 * Запустить службу позиционирования (геотрекера)
	 */
	public final void start()
	{
		synchronized (this.startLock)
		{
			if (!this.started)
			{
				BuildFlags.isEnabled();
				this.started = true;
				this.notifyState(1);
				// Updates are delivered on the main looper, so onLocationChanged runs on the UI
				// thread. State 1 is announced before updates are requested.
				this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minUpdateInterval, minDistance, this, Looper.getMainLooper());//запрос на обновление
			}
		}
	}

	/**
	 * Зарегистрировать слушателя смены состояния
	 *
	 * @param listener
	 */
	public final void addStateListener(GpsStateListener listener)
	{
		synchronized (this.stateLock)
		{
			BuildFlags.isEnabled();
			if (!this.stateListeners.contains(listener)) this.stateListeners.add(listener);
		}
	}

	/**
	 * Остановить работу трэкера
	 */
	public final void stop()
	{
		synchronized (this.startLock)
		{
			if (this.started)
			{
				BuildFlags.isEnabled();
				this.started = false;
				// Listeners hear state 0 before updates are removed.
				this.notifyState(0);
				this.locationManager.removeUpdates(this);
			}
		}
	}

	/**
	 * Удалить слушателя смены состояния из очереди
	 *
	 * @param listener
	 */
	public final void removeStateListener(GpsStateListener listener)
	{
		synchronized (this.stateLock)
		{
			BuildFlags.isEnabled();
			if (this.stateListeners.contains(listener)) this.stateListeners.remove(listener);
		}
	}

	/**
	 * Get Provider Status
	 *
	 * @return
	 */
	public final boolean isProviderEnabled()
	{
		boolean result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		BuildFlags.isEnabled();
		return result;
	}

	/**
	 * Выдано ли приложению разрешение на точное местоположение (ACCESS_FINE_LOCATION)
	 *
	 * @return
	 */
	public final boolean isPermitted()
	{
		return application.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Очистить слушателей изменения координат и отписаться от обновлений
	 */
	public final void clearAndStop()
	{
		// Unlike stop(), this leaves the started flag and state unchanged, so a later start() does
		// nothing until stop() has been called.
		BuildFlags.isEnabled();
		synchronized (listeners)
		{
			listeners.clear();
		}
		this.locationManager.removeUpdates(this);
	}

	/******************************************************************************************************************/
	/* Вспомогательные методы                                                                                         */
	/******************************************************************************************************************/
	/**
	 * Получены ненулевые координаты и состояние - привязка к треку?
	 *
	 * @return
	 */
	public final boolean isOutsideAndFixed()
	{
		// hasCoordinates changes only in onLocationChanged, but state can also become 2 through
		// onStatusChanged.
		return this.hasCoordinates && this.state == 2;
	}

	public final Vector getLastKnownPosition()
	{
		BuildFlags.isEnabled();
		// Returns null when the provider has no last known fix. Otherwise returns a two-element
		// vector of lat and lon, with no bearing.
		Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Vector result = null;
		if (lastKnownLocation == null)
			BuildFlags.isEnabled();
		else
		{
			result = new Vector();
			result.add(Double.valueOf(lastKnownLocation.getLatitude()));
			result.add(Double.valueOf(lastKnownLocation.getLongitude()));
			BuildFlags.isEnabled();
		}
		return result;
	}

	/**
	 * Сбросить данные о последней точке (начать измерения с нуля)
	 */
	public final void resetLastLocation()
	{
		// The next fix after this is treated as the first. It passes the 2 s throttle because
		// lastUpdateTime is 0, but listeners are not notified for it.
		this.lastLocation = null;
		this.lastUpdateTime = 0;
	}

	/******************************************************************************************************************/
	/* Обработчик событий геолокационной службы                                                                       */
	/******************************************************************************************************************/
	/**
	 * Возникло изменения в локейшн-сервисе - обновим данные по позиции
	 *
	 */
	@Override
	public final void onLocationChanged(Location location)
	{
		synchronized (this.updateLock)
		{
			long timeStamp = BaseApplication.getInstance().getAdjustedTime();
			//обновляем кеш - направление, долгота, широта, время
			synchronized (positionLock)
			{
				// Every write of the shared fix is under the lock, so fillCachedFix, which reads
				// under the same lock, sees the coordinates with their lastFixTime.
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				bearing = (double)location.getBearing();
				BuildFlags.isEnabled();
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				lastFixTime = timeStamp;
				bearing = (double)location.getBearing();
			}
			//смена состояния по нулевым/ненулевым координатам
			if (GeoUtils.isZeroCoordinate(latitude, longitude))
			{
				if (this.hasCoordinates)
				{
					this.hasCoordinates = false;
					BuildFlags.isEnabled();
					notifyState(1);
				}
			}
			else if (!this.hasCoordinates)
			{
				this.hasCoordinates = true;
				BuildFlags.isEnabled();
				notifyState(2);
			}
			//обработка времени
			if (Math.abs((timeStamp - this.lastUpdateTime) / 1000.0) > 2.0)
			{
				//сделать нотификацию слушателей изменения позиции
				Vector listenersClone;
				synchronized (listeners)
				{
					// Listeners run on a snapshot, so they can add or remove themselves during
					// notification without touching the iteration.
					listenersClone = (Vector)listeners.clone();
				}
				//обновляем скорость
				if (location.hasSpeed())
				{
					//скорость в метрах в секунду! - надо переводить в км/ч
					GeoUtils.addMeasuredSpeed(3.6 * location.getSpeed());
				}
				else if (this.lastLocation != null)
				{
					// Without provider speed, speed is computed from the coordinates and the
					// elapsed ms. This is skipped for the first fix because there is no previous
					// point.
					GeoUtils.addSpeedSample(GeoUtils.calculateSpeed(latitude, longitude, timeStamp - this.lastUpdateTime));
				}
				BuildFlags.isEnabled();
				//обновляем время последнего изменения позиции
				this.lastUpdateTime = timeStamp;
				// Captured before lastLocation is overwritten, so the first fix after start or
				// reset only primes the state.
				boolean hasLastLocation = this.lastLocation != null;
				this.lastLocation = location;
				Iterator pIterator = listenersClone.iterator();
				PositionListener pListener;
				while (pIterator.hasNext())
				{
					pListener = (PositionListener)pIterator.next();
					BuildFlags.isEnabled();
					//если это не первое срабатывание, то шлем нотификацию
					if (hasLastLocation)
					{
						try
						{
							// The bearing is truncated to whole degrees, e.g. 359.7 becomes 359.
							pListener.onPositionChanged(latitude,longitude,GeoUtils.getAverageSpeed(),location.getTime(),Double.valueOf(bearing).intValue());
						}
						catch (Exception e)
						{
							CameraHelper.logError("Ошибка при отправке сообщения об изменении местоположения: " + e.getMessage(), e);
						}
					}
				}
				pIterator = null;
				pListener = null;
				listenersClone = null;
			}
		}
	}

	/**
	 * Отключение провайдера
	 *
	 * @param provider
	 */
	@Override
	public final void onProviderDisabled(String provider)
	{
		notifyState(0);
	}

	/**
	 * Включение провайдера
	 *
	 * @param provider
	 */
	@Override
	public final void onProviderEnabled(String provider)
	{
		notifyState(1);
	}

	/**
	 * Изменение аттрибутов локейшн-сервиса
	 *
	 * @param provider
	 * @param status
	 * @param extras
	 */
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras)
	{
		// Any other status value leaves the state unchanged. AVAILABLE sets state 2 without
		// touching hasCoordinates.
		if (status == LocationProvider.OUT_OF_SERVICE)
			notifyState(0);//выключено
		else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			notifyState(1);//включено
		else if (status == LocationProvider.AVAILABLE) notifyState(2);//включено и привязано
		//дополнительные данные
		if (extras != null && extras.containsKey("satellites"))
		{
			// Read only when the key is present. Otherwise the previous count stays.
			GpsTracker.satelliteCount = extras.getInt("satellites", 0);
		}
	}
}
