package ru.calbeto.location;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.Vector;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.data.Controller;
import ru.calbeto.location.geocoding.AddressLookup;
import ru.calbeto.location.geocoding.LookupResult;
import ru.calbeto.support.misc.TextFormat;

/**
 * Вспомогательный класс показа карт с заданными параметрами (Яндекс.Навигатор, Яндекс.Карты, Прогород)
 */
public final class MapLauncher
{
	/**
	 * Показать маршрут из исходной точки к целевой (или только целевую точку)
	 *
	 * @param activity   - Host Activity
	 * @param fromLat    - исходная точка - широта
	 * @param fromLon    - исходная точка - долгота
	 * @param toLat      - целевая точка - широта
	 * @param toLon      - целевая точка - долгота
	 * @param mapMessage - описание точки (для Яндекса)
	 */
	public static void showRoute(Controller activity, double fromLat, double fromLon, double toLat, double toLon, String
			mapMessage)
	{
		// Preference 98 picks the app: "default", "ymap", "ynavi" or "progorod". Any other value
		// shows nothing and gives no hint.
		String activity2Use = BaseApplication.getInstance().getPreferences().getString(98, "default");
		if (activity2Use.equalsIgnoreCase("default"))//активность показа по умолчанию, сначала Яндекс
		{
			// Default order is Yandex, Navigator before Maps, then Progorod.
			if (checkMapAppsInstalled(true, true))//хоть одна вариация есть попробуем показать вначале ее
				showRouteInYandex(activity, fromLat, fromLon, toLat, toLon, mapMessage, true, true);
			else if (isProgorodInstalled())
				showRouteInProgorod(activity, fromLat, fromLon, toLat, toLon);
			else
				activity.setHint("Карты не обнаружены.\nУстановите Яндекс.Навигатор, Яндекс.Карты или Прогород.");
		}
		else if (activity2Use.equalsIgnoreCase("ymap"))//показать в Yandex.Maps
		{
			if (checkMapAppsInstalled(false, true))
				showRouteInYandex(activity, fromLat, fromLon, toLat, toLon, mapMessage, false, true);
			else
				activity.setHint("Карты не обнаружены.\nУстановите Яндекс.Карты.");
		}
		else if (activity2Use.equalsIgnoreCase("ynavi"))
		{
			if (checkMapAppsInstalled(true, false))
				showRouteInYandex(activity, fromLat, fromLon, toLat, toLon, mapMessage, true, false);
			else
				activity.setHint("Карты не обнаружены.\nУстановите Яндекс.Навигатор.");
		}
		else if (activity2Use.equalsIgnoreCase("progorod"))
		{
			if (isProgorodInstalled())
				showRouteInProgorod(activity, fromLat, fromLon, toLat, toLon);
			else
				activity.setHint("Карты не обнаружены.\nУстановите Прогород.");
		}
	}

	/**
	 * Static probe results are set once per process. An app installed or removed after its first
	 * check is not noticed.
	 */
	private static boolean progorodChecked = false;
	private static boolean progorodInstalled = false;
	private static boolean yandexMapsChecked = false;
	private static boolean yandexNaviChecked = false;
	private static boolean yandexMapsInstalled = false;
	private static boolean yandexNaviInstalled = false;

	/******************************************************************************************************************/
	/* Проверка наличия установленных приложений                                                                      */
	/******************************************************************************************************************/
	/**
	 * Проверить наличие Яндекс.Навигатора и/или Яндекс.Карт (результат проверки кешируется)
	 *
	 * @param navi    - use Yandex.Navigation
	 * @param maps    - use Yandex.Maps
	 * @return boolean - наличие хоть одного из навигаторов
	 */
	public static boolean checkMapAppsInstalled(boolean navi, boolean maps)
	{
		boolean found = true;
		// A requested app not yet probed is probed now; the answer ORs the cached flags of the
		// requested apps only.
		if ((navi && !yandexNaviChecked) || (maps && !yandexMapsChecked))
		{
			if (navi && !yandexNaviChecked)
			{
				Intent intent = new Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP");
				intent.setPackage("ru.yandex.yandexnavi");
				List<ResolveInfo> list = BaseApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0);
				yandexNaviChecked = true;
				yandexNaviInstalled = list != null && list.size() != 0;
				// Returns on the first hit, so Maps is not probed when Navigator is found.
				if (yandexNaviInstalled) return found;
			}
			if (maps && !yandexMapsChecked)
			{
				Intent intent = new Intent("ru.yandex.yandexmaps.action.SHOW_POINT_ON_MAP");
				intent.setPackage("ru.yandex.yandexmaps");
				List<ResolveInfo> list = BaseApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0);
				yandexMapsChecked = true;
				yandexMapsInstalled = list != null && list.size() != 0;
				if (yandexMapsInstalled) return found;
			}
			found = (navi && yandexNaviInstalled) || (maps && yandexMapsInstalled);//no new hit
		}
		else
			found = (navi && yandexNaviInstalled) || (maps && yandexMapsInstalled);
		return found;
	}

	/**
	 * Determine Progorod installed
	 *
	 * @return boolean - Progorod навигатор
	 */
	public static boolean isProgorodInstalled()
	{
		boolean result = false;
		if (progorodChecked)
			result = progorodInstalled;
		else
		{
			if (!progorodChecked)
			{
				Intent intent = new Intent("com.cdcom.naviapps.progorod.VIEW");
				PackageManager packageManager = BaseApplication.getInstance().getApplicationContext().getPackageManager();
				// Progorod is detected by broadcast receivers for its VIEW action, matching the
				// broadcast-based launch below.
				List<ResolveInfo> list = packageManager.queryBroadcastReceivers(intent, 0);
				progorodChecked = true;//повторно не проверяем
				result = list != null && list.size() != 0;
				progorodInstalled = result;
				if (result) return true;
			}
			result = false;//приёмники не найдены
		}
		return result;
	}

	/******************************************************************************************************************/
	/* Навигация при помощи Yandex                                                                                    */
	/******************************************************************************************************************/
	/**
	 * Показать маршрут в Яндекс-приложении (или только целевую точку)
	 *
	 * @param host          - Host Activity
	 * @param latFrom       - широта исходной точки
	 * @param lonFrom       - долгота исходной точки
	 * @param latTo         - широта цели
	 * @param lonTo         - долгота цели
	 * @param mapMessage    - описание показываемой точки
	 * @param useNavi       - использовать Яндекс.Навигатор
	 * @param useYandexMaps - использовать Яндекс.Карты
	 */
	private static void showRouteInYandex(Controller host, double latFrom, double lonFrom, double latTo, double lonTo, String
			mapMessage, boolean useNavi, boolean useYandexMaps)
	{
		// A zero coordinate means unknown. A route needs both points, a known target alone is
		// shown as a point, and an unknown target only sets a message.
		boolean fromIsValid = !GeoUtils.isZeroCoordinate(latFrom, lonFrom);
		boolean toIsValid = !GeoUtils.isZeroCoordinate(latTo, lonTo);
		// Preference 90 holds the zoom as text, default "15". A non-numeric value throws
		// NumberFormatException out of this method.
		int zoom = Integer.valueOf(BaseApplication.getInstance().getPreferences().getString(90, "15"));
		if (fromIsValid && toIsValid)//известны обе точки (строим маршрут)
		{
			Intent rIntent = null;
			// Navigator wins when both are allowed and installed. If neither matches, no intent is
			// built and nothing is shown.
			if (useNavi && yandexNaviInstalled)
			{
				rIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
				rIntent.setPackage("ru.yandex.yandexnavi");
			}
			else if (useYandexMaps && yandexMapsInstalled)
			{
				rIntent = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
				rIntent.setPackage("ru.yandex.yandexmaps");
			}
			//делаем маршрут в любом выбранном приложении
			if (rIntent != null) rIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (rIntent != null)
			{
				rIntent.putExtra("lat_from", latFrom);
				rIntent.putExtra("lon_from", lonFrom);
				rIntent.putExtra("lat_to", latTo);
				rIntent.putExtra("lon_to", lonTo);
				runDelayedActivity(host, rIntent, "Не удалось открыть карту");
			}
		}
		//известна только целевая точка - показываем её
		else if (!fromIsValid && toIsValid)
		{
			Intent vIntent = null;
			if (useNavi && yandexNaviInstalled)
			{
				vIntent = new Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP");
				vIntent.setPackage("ru.yandex.yandexnavi");
			}
			else if (useYandexMaps && yandexMapsInstalled)
			{
				vIntent = new Intent("ru.yandex.yandexmaps.action.SHOW_POINT_ON_MAP");
				vIntent.setPackage("ru.yandex.yandexmaps");
			}
			//показываем точку в любом доступном приложении
			if (vIntent != null) vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (vIntent != null)
			{
				vIntent.putExtra("lat", latTo);
				vIntent.putExtra("lon", lonTo);
				// Zoom and description are sent only for a single point, not for a route.
				vIntent.putExtra("zoom", zoom);
				vIntent.putExtra("desc", mapMessage);
				runDelayedActivity(host, vIntent, "Не удалось открыть карту");
			}
		}
		else
			host.showNotice("Невозможно показать точку на карте - координаты не определены");
	}

	/**
	 * Обработчик запуска навигационной активности со startActivity(intent)
	 *
	 * @param activity - Host Activity
	 * @param intent   - Intent
	 * @param tag      - сообщение об ошибке
	 */
	private static void runDelayedActivity(Controller activity, Intent intent, String tag)
	{
		// Launch goes through the host handler: DelayedRouteTask waits 2 s, then RouteStartTask
		// starts the activity.
		activity.runOnScreen(new DelayedRouteTask(activity, tag, intent));
	}

	/**
	 * Обработчик запуска широковещательной передачи при помощи sendBroadcast(intent)
	 *
	 * @param activity - Host Activity
	 * @param intent   - Intent
	 * @param tag      - сообщение об ошибке
	 */
	private static void runDelayedBroadcast(Controller activity, Intent intent, String tag)
	{
		activity.runOnScreen(new DelayedBroadcastTask(activity, tag, intent));
	}

	/******************************************************************************************************************/
	/* Навигация с помощью Progorod                                                                                   */
	/******************************************************************************************************************/
	/**
	 * Показать маршрут в Прогороде (или только целевую точку)
	 *
	 * @param host    - Host Activity
	 * @param latFrom - lat отправной точки)
	 * @param lonFrom - lon отправной точки)
	 * @param latTo   - lat цели
	 * @param lonTo   - lon цели
	 */
	private static void showRouteInProgorod(Controller host, double latFrom, double lonFrom, double latTo, double lonTo)
	{
		boolean fromIsValid = !GeoUtils.isZeroCoordinate(latFrom, lonFrom);
		boolean toIsValid = !GeoUtils.isZeroCoordinate(latTo, lonTo);
		if (fromIsValid && toIsValid)
		{
			// The route intent has no package, unlike the point view, so any receiver of the
			// action gets it.
			Intent rIntent = new Intent();
			rIntent.setAction("com.cdcom.naviapps.progorod.ROUTE");
			rIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Points are lat, lon pairs: from lat, from lon, to lat, to lon.
			rIntent.putExtra("points", new double[]{latFrom, lonFrom, latTo, lonTo});
			runDelayedBroadcast(host, rIntent, "Не удалось открыть карту");
		}
		else if (!fromIsValid && toIsValid)
		{
			Intent vIntent = new Intent();
			vIntent.setPackage("com.cdcom.naviapps.progorod");//selected point
			vIntent.setAction("com.cdcom.naviapps.progorod.VIEW");
			vIntent.addCategory(Intent.CATEGORY_DEFAULT);
			vIntent.putExtra("points", new double[]{latTo, lonTo});
			runDelayedBroadcast(host, vIntent, "Не удалось открыть карту");
		}
		else
			host.showNotice("Невозможно показать точку на карте - координаты не определены");
	}

	/**
	 * Determinate and geocode address to coordinates
	 *
	 * @param mapMessage - адрес для геокодирования
	 * @param gpsData    - результат (lat,lon,flag)
	 * @return boolean   - удалось ли определить координаты
	 */
	public final static boolean geocodeAddress(String mapMessage, Vector gpsData)
	{
		boolean result = false;
		try
		{
			AddressLookup mapLookUp = new AddressLookup(BaseApplication.getInstance().getApplicationContext(), null, mapMessage);
			mapLookUp.prepare();
			mapLookUp.execute();
			LookupResult lookupResult = mapLookUp.getResult();
			// Accepted only if the postal code parses below 1000000, e.g. "123456" passes and
			// "1234567" fails. A non-numeric code throws, is caught below and returns false.
			if (lookupResult != null && !lookupResult.failed && !TextFormat.isNullOrEmpty(lookupResult.postalCode) && Integer.parseInt(lookupResult.postalCode) < 1000000)
			{
				BuildFlags.isEnabled();
				// Results from source "ip" are rejected, and gpsData is left untouched.
				if (!lookupResult.source.equals("ip"))
				{
					// The caller's vector is cleared only on success. On every failure path it
					// keeps its contents.
					gpsData.clear();
					gpsData.add(GeoUtils.normalizeCoordinate(Double.parseDouble(lookupResult.latitude)));
					gpsData.add(GeoUtils.normalizeCoordinate(Double.parseDouble(lookupResult.longitude)));
					// The third element is the postal code as a double, not a bearing. getPosition
					// replaces it with 0.0.
					gpsData.add(Double.parseDouble(lookupResult.postalCode));
					BuildFlags.isEnabled();
					return true;
				}
			}
			BuildFlags.isEnabled();
		}
		catch (Exception e)
		{
			BuildFlags.isEnabled();
		}
		return result;
	}
}
