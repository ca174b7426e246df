/*
 * Reports whether an installed navigator app handles its show-point-on-map action, asking the
 * package manager only once and keeping the answer in static fields.
 */
package ru.calbeto.support.misc;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import ru.calbeto.app.BaseApplication;

public final class NavigationChecker {
	
	private static boolean cached = false;
	private static boolean cachedResult = false;
	
	public static boolean isYandexNaviInstalled() {
		if (cached) {
			return cachedResult;
		}
		
		Intent intent = new Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP");
		intent.setPackage("ru.yandex.yandexnavi");
		List<ResolveInfo> activities = BaseApplication.getInstance()
				.getPackageManager().queryIntentActivities(intent, 0);
		
		// Nothing resets the cache, so installing or removing the app after the first call is not
		// seen until the process restarts.
		cached = true;
		cachedResult = activities == null ? false : (activities.size() != 0);
		
		return cachedResult;
    }
}
