/*
 * Drives the whole app through AppHost against a DispatchServer. The test installs a navigator
 * activity, grants the app location permission, feeds it a GPS fix, has the server push an order,
 * opens the order's extra commands and taps the route commands. Each tap must start an activity
 * outside the app's own package; otherAppStarted finds it by idling the main looper and discarding
 * intents aimed at the app itself. The first route runs from the simulated fix to the pickup;
 * after two more caption taps the second route runs to 55.79, 37.53. The host and the server are
 * created inside the test and torn down in stop.
 */
package ru.calbeto.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** G2j, C4: an order's route commands (pickup, destination) open the installed navigator from the car's fix, the icon showing it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationHandOffTest {

    private DispatchServer server;
    private AppHost host;

    /**
     * Stops the app first, then the server it was connected to.
     */
    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    /** The icon of the command list's row that shows this text. */
    private int iconOf(String text) {
        // Looks only at the direct rows of the command list and returns the resource id
        // Robolectric keeps for a drawable built from a resource.
        ViewGroup list = host.top().findViewById(R.id.id_cmdl_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView caption = row.findViewById(R.id.id_lim_text);
            if (caption != null && text.equals(caption.getText().toString())) {
                return shadowOf(((ImageView) row.findViewById(R.id.id_lim_image)).getDrawable()).getCreatedFromResId();
            }
        }
        // 0 means no row shows that caption; 0 is never a valid drawable id, so an icon assertion
        // then fails.
        return 0;
    }

    /** Runs the app until it starts an activity of another app; that intent, or null after timeoutMs. */
    private Intent otherAppStarted(long timeoutMs) throws InterruptedException {
        // Polls every 20 ms, idling the main looper on each pass so the posted work that starts
        // the activity has run.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(host.app).getNextStartedActivity();
            // Intents for the app's own activities are taken off the queue and dropped. An intent
            // with no package set also counts as another app's.
            if (intent != null && !host.app.getPackageName().equals(intent.getPackage())) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void routesToThePickupAndTheDestinationOpenTheNavigator() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        ComponentName navigator = new ComponentName("ru.yandex.yandexnavi", "ru.yandex.yandexnavi.MapActivity");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(navigator);
        for (String action : new String[]{"ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP", "ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP"}) {
            IntentFilter filter = new IntentFilter(action);
            // The filters get CATEGORY_DEFAULT, which implicit activity resolution requires.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(navigator, filter);
        }
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(host.online());
        // The fix is simulated only after the app has registered a GPS listener; before that there
        // would be no listener to receive it.
        assertTrue(host.runUntil(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.70);
        fix.setLongitude(37.50);
        // This fix is the route's origin and comes back below as lat_from 55.70 and lon_from
        // 37.50.
        gps.simulateLocation(fix);

        // An order (pickup 55.7558, 37.6173); its other commands are behind the second button.
        server.push("order");
        // Text 9013 appearing on screen shows that the pushed order has reached the app.
        assertTrue(host.showsText(ResourceStore.getString((short) 9013), 10000));
        assertTrue(host.top().findViewById(R.id.id_cl_bottom_button_extra).performClick());
        String route = ResourceStore.getString((short) 9152);
        assertTrue(host.showsText(route, 10000));
        // The route row's icon must be the one for the installed navigator, checked before it is
        // tapped.
        assertEquals(R.drawable.cmd_ynavi, iconOf(route));

        assertTrue(host.tap(route));
        Intent intent = otherAppStarted(15000);
        assertNotNull(intent);
        assertEquals("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP", intent.getAction());
        assertEquals("ru.yandex.yandexnavi", intent.getPackage());
        assertEquals(55.70, intent.getDoubleExtra("lat_from", 0), 1e-9);
        assertEquals(37.50, intent.getDoubleExtra("lon_from", 0), 1e-9);
        assertEquals(55.7558, intent.getDoubleExtra("lat_to", 0), 1e-9);
        assertEquals(37.6173, intent.getDoubleExtra("lon_to", 0), 1e-9);

        // At the pickup, the route to the destination (order fields 37/38), command 153.
        for (short caption : new short[]{9013, 9016}) {
            // Taps text 9013 and then 9016, each retried until a view showing it is on screen and
            // takes the click.
            assertTrue(host.runUntil(() -> host.tap(ResourceStore.getString(caption)), 10000));
        }
        assertTrue(host.showsText(ResourceStore.getString((short) 9017), 10000));
        assertTrue(host.top().findViewById(R.id.id_cl_bottom_button_extra).performClick());
        assertTrue(host.runUntil(() -> host.tap(ResourceStore.getString((short) 9153)), 10000));
        intent = otherAppStarted(15000);
        // The second route's destination is the order's other point, 55.79, 37.53, rather than the
        // pickup.
        assertEquals(55.79, intent.getDoubleExtra("lat_to", 0), 1e-9);
        assertEquals(37.53, intent.getDoubleExtra("lon_to", 0), 1e-9);
    }
}
