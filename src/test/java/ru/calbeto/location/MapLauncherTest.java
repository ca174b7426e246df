/*
 * Checks how MapLauncher turns a route request into an intent for the navigator named under
 * preference key 98. It also checks that geocodeAddress fills a position from the platform
 * geocoder. A proxy Controller runs each posted Action on the spot and records every hint or
 * notice string, so a test can assert both the intent Robolectric captured and what the driver was
 * told. Before every test, the phone method registers one maps activity and one broadcast receiver
 * on the shadow package manager. No activity of the "ynavi" navigator is ever registered, so that
 * navigator is always absent.
 */
package ru.calbeto.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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

    /**
     * Robolectric's application for the test; its shadow records the activities and broadcasts the
     * launcher starts, which the assertions read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the launcher told the driver. */
    private final List<String> told = new ArrayList<>();
    /** The screen's part: runs the launcher's tasks at once and keeps its messages. */
    private final Controller screen = (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(),
            new Class<?>[]{Controller.class}, (proxy, method, args) -> {
                // Dispatch is by method name only: every other Controller method does nothing and
                // returns null, which a proxy can return only where the return type is an object
                // or void.
                if (method.getName().equals("runOnScreen")) {
                    ((Action) args[0]).perform();
                } else if (method.getName().equals("setHint") || method.getName().equals("showNotice")) {
                    // Both setHint and showNotice end up in the same list, so the tests cannot
                    // tell which of the two the launcher used; the first argument is taken as the
                    // message.
                    told.add((String) args[0]);
                }
                return null;
            });

    @Before
    public void phone() {
        // The maps app is registered as an activity that answers its two actions, one filter per
        // action and no category on either.
        ComponentName maps = new ComponentName("ru.yandex.yandexmaps", "ru.yandex.yandexmaps.MapActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        for (String action : new String[]{"ru.yandex.yandexmaps.action.SHOW_POINT_ON_MAP", "ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP"}) {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, new IntentFilter(action));
        }
        // The other navigator is reached by broadcast, so it is registered as a receiver with a
        // single filter instead of as an activity.
        ComponentName progorod = new ComponentName("com.cdcom.naviapps.progorod", "com.cdcom.naviapps.progorod.Receiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(progorod);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(progorod, new IntentFilter("com.cdcom.naviapps.progorod.VIEW"));
    }

    /**
     * Stores the navigator's name under preference key 98, then asks for a route from (fromLat,
     * fromLon) to the fixed point 55.7558, 37.6173 labelled "Pickup".
     */
    private void route(String navigator, double fromLat, double fromLon) {
        BaseApplication.getInstance().getPreferences().setString(98, navigator);
        MapLauncher.showRoute(screen, fromLat, fromLon, 55.7558, 37.6173, "Pickup");
    }

    @Test
    public void theChosenNavigatorGetsTheRouteOrThePoint() {
        // "ymap", and "default" without Yandex Navigator: a route in Yandex Maps.
        for (String navigator : new String[]{"ymap", "default"}) {
            // Each pass takes one intent off the started-activity queue, so each route call must
            // start exactly one activity for the next pass to see its own intent.
            route(navigator, 55.70, 37.50);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP", intent.getAction());
            assertEquals("ru.yandex.yandexmaps", intent.getPackage());
            // The route carries both ends as separate double extras: from 55.70, 37.50 to 55.7558,
            // 37.6173; two of the four are checked here.
            assertEquals(55.70, intent.getDoubleExtra("lat_from", 0), 1e-9);
            assertEquals(37.6173, intent.getDoubleExtra("lon_to", 0), 1e-9);
        }
        // No fix of the car: only the point, with its zoom and description.
        route("ymap", 0, 0);
        // With an origin of 0, 0 the launcher shows only the destination point, at zoom 15 with
        // the label as desc, instead of building a route.
        Intent point = shadowOf(app).getNextStartedActivity();
        assertEquals("ru.yandex.yandexmaps.action.SHOW_POINT_ON_MAP", point.getAction());
        assertEquals(55.7558, point.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(15, point.getIntExtra("zoom", 0));
        assertEquals("Pickup", point.getStringExtra("desc"));
        // Progorod is sent a broadcast.
        route("progorod", 55.70, 37.50);
        // Broadcasts stay in a list rather than a queue, so the last entry is the one just sent;
        // its points array is from-lat, from-lon, to-lat, to-lon.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.cdcom.naviapps.progorod.ROUTE", broadcast.getAction());
        assertArrayEquals(new double[]{55.70, 37.50, 55.7558, 37.6173}, broadcast.getDoubleArrayExtra("points"), 1e-9);
        // None of the three successful launches produced a message for the driver.
        assertEquals(List.of(), told);
    }

    @Test
    public void aMissingNavigatorIsReported() {
        // The absent navigator starts nothing and produces exactly one message for the driver.
        route("ynavi", 55.70, 37.50);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("Карты не обнаружены.\nУстановите Яндекс.Навигатор."), told);
        // The order's route command shows the Yandex Maps icon then.
        assertFalse(NavigationChecker.isYandexNaviInstalled());
        // Asked again after Yandex Maps was found: the same message.
        route("ymap", 55.70, 37.50);
        // A route with the maps app still works in between and is addressed to the maps package.
        assertEquals("ru.yandex.yandexmaps", shadowOf(app).getNextStartedActivity().getPackage());
        // A second request for the absent navigator gives a second message identical to the first,
        // so the text does not change after the maps app has been found.
        route("ynavi", 55.70, 37.50);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, told.size());
        assertEquals(told.get(0), told.get(1));
    }

    /** The phone's geocoder: every address is in Moscow, postal code 101000. */
    @Implements(Geocoder.class)
    public static class MoscowGeocoder {
        /**
         * Reports a geocoder as present whatever the platform default would say.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Ignores both the name and max and always returns a single address at 55.7558,
            // 37.6173 with a six-digit postal code.
            Address address = new Address(Locale.getDefault());
            address.setLatitude(55.7558);
            address.setLongitude(37.6173);
            address.setPostalCode("101000");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = MoscowGeocoder.class)
    public void anAddressWithASixDigitPostalCodeIsGeocoded() {
        // geocodeAddress writes into a raw Vector: latitude at index 0 and longitude at index 1,
        // both as Double.
        Vector position = new Vector();
        assertTrue(MapLauncher.geocodeAddress("Red Square, Moscow", position));
        assertEquals(55.7558, (Double) position.get(0), 1e-6);
        assertEquals(37.6173, (Double) position.get(1), 1e-6);
    }
}
