package ru.calbeto.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calbeto.app.Action;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.misc.NavigationChecker;

/**
 * MapLauncher's choice of navigator by setting 98, and the driver's message when that one is
 * missing. The phone has Yandex Maps and Progorod, not Yandex Navigator (the launcher keeps what it
 * found for the whole process, so every test sees the same phone).
 */
@RunWith(RobolectricTestRunner.class)
public class MapLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the launcher told the driver. */
    private final List<String> told = new ArrayList<>();
    /** The screen's part: runs the launcher's tasks at once and keeps its messages. */
    private final Controller screen = (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(),
            new Class<?>[]{Controller.class}, (proxy, method, args) -> {
                if (method.getName().equals("setHandler")) {
                    ((Action) args[0]).perform();
                } else if (method.getName().equals("setHint") || method.getName().equals("setTag")) {
                    told.add((String) args[0]);
                }
                return null;
            });

    @Before
    public void phone() {
        ComponentName maps = new ComponentName("ru.yandex.yandexmaps", "ru.yandex.yandexmaps.MapActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        for (String action : new String[]{"ru.yandex.yandexmaps.action.SHOW_POINT_ON_MAP", "ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP"}) {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, new IntentFilter(action));
        }
        ComponentName progorod = new ComponentName("com.cdcom.naviapps.progorod", "com.cdcom.naviapps.progorod.Receiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(progorod);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(progorod, new IntentFilter("com.cdcom.naviapps.progorod.VIEW"));
    }

    private void route(String navigator, double fromLat, double fromLon) {
        BaseApplication.getInstance().getPreferences().setString(98, navigator);
        MapLauncher.showRoute(screen, fromLat, fromLon, 55.7558, 37.6173, "Pickup");
    }

    @Test
    public void theChosenNavigatorGetsTheRouteOrThePoint() {
        // "ymap", and "default" without Yandex Navigator: a route in Yandex Maps.
        for (String navigator : new String[]{"ymap", "default"}) {
            route(navigator, 55.70, 37.50);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP", intent.getAction());
            assertEquals("ru.yandex.yandexmaps", intent.getPackage());
            assertEquals(55.70, intent.getDoubleExtra("lat_from", 0), 1e-9);
            assertEquals(37.6173, intent.getDoubleExtra("lon_to", 0), 1e-9);
        }
        // No fix of the car: only the point, with its zoom and description.
        route("ymap", 0, 0);
        Intent point = shadowOf(app).getNextStartedActivity();
        assertEquals("ru.yandex.yandexmaps.action.SHOW_POINT_ON_MAP", point.getAction());
        assertEquals(55.7558, point.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(15, point.getIntExtra("zoom", 0));
        assertEquals("Pickup", point.getStringExtra("desc"));
        // Progorod is sent a broadcast.
        route("progorod", 55.70, 37.50);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.cdcom.naviapps.progorod.ROUTE", broadcast.getAction());
        assertArrayEquals(new double[]{55.70, 37.50, 55.7558, 37.6173}, broadcast.getDoubleArrayExtra("points"), 1e-9);
        assertEquals(List.of(), told);
    }

    @Test
    public void aMissingNavigatorIsReported() {
        route("ynavi", 55.70, 37.50);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("Карты не обнаружены.\nУстановите Яндекс.Навигатор."), told);
        // The order's route command shows the Yandex Maps icon then.
        assertFalse(NavigationChecker.isYandexNaviInstalled());
    }
}
