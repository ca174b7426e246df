/*
 * Helpers shared by the order tests. gps and fix drive Robolectric's location manager the way a
 * receiver would. command and tap press order commands, either directly or through a screen's
 * extra-button chooser. closeUntil dismisses notices one by one, and awaitCommand filters the stub
 * server's type 58 packets by code. tap keeps one static timestamp, so commands within a test go
 * out at least a second apart.
 */
package ru.calbeto.taxi.driver.app.order;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** The phone's GPS (Robolectric's location manager, fed as the receiver would) and the driver's taps for the order tests. */
final class OrderHost {
    private OrderHost() {
    }

    /** Lets the app use the GPS receiver, on (the meter runs) or off (the plain wait list). */
    static ShadowLocationManager gps(AppHost host, boolean on) {
        // The permission is granted first so that the app is allowed to register for GPS updates.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return gps;
    }

    static ShadowLocationManager gps(AppHost host) {
        return gps(host, true);
    }

    /**
     * One GPS fix at the given speed (km/h), once the app listens. The app asks for fixes at least
     * a second apart, so the phone's clock moves on two seconds first.
     */
    static void fix(AppHost host, double lat, double lon, double kmh) {
        ShadowLocationManager gps = gps(host);
        // simulateLocation only reaches listeners that are already registered, so the fix waits
        // until the app has registered one.
        assertTrue(host.runUntil(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10000));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Location speed is given in m/s; for example, 72 km/h becomes 20 m/s.
        l.setSpeed((float) (kmh / 3.6));
        l.setTime(System.currentTimeMillis());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The elapsed-realtime stamp is taken after the clock has moved, so it lies two seconds
        // past the previous fix.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        host.runUntil(() -> true, 0);
    }

    /**
     * Runs a command of the order screens as the driver does: the button showing it, else the
     * screen's command chooser (its extra button) and the command in it.
     */
    static boolean command(AppHost host, String caption) {
        // First tries for three seconds to tap a button with this caption on the current screen.
        if (host.runUntil(() -> host.tap(caption), 3000)) {
            return true;
        }
        // The chooser shows on the app's next redraw; until then the old screen stays, its buttons live.
        View[] extra = new View[1];
        // The clicked extra button is kept in the array so the lambda can set it. The second wait
        // needs the screen to no longer hold that same view, meaning the chooser has replaced it,
        // before the caption is tapped.
        return host.runUntil(() -> (extra[0] = more(host)) != null, 5000)
                && host.runUntil(() -> host.screen().findViewById(extra[0].getId()) != extra[0] && host.tap(caption), 5000);
    }

    /**
     * Adjusted app time of the last command. It starts at 0, so the first wait ends at once, and
     * being static it carries over between calls and between tests in one JVM.
     */
    private static long lastTap;

    /**
     * Runs an order command a second after the last one: the order journal checks at most once a
     * second, so each stage goes out, and its acknowledgement ends a command's wait screen.
     */
    static boolean tap(AppHost host, String caption) {
        // Waits up to two seconds for more than a second to pass since lastTap; the result is
        // ignored, so the command runs anyway once the wait ends.
        host.runUntil(() -> BaseApplication.getInstance().getAdjustedTime() - lastTap > 1000, 2000);
        boolean done = command(host, caption);
        lastTap = BaseApplication.getInstance().getAdjustedTime();
        return done;
    }

    /**
     * Closes the notices on top until the text shows. One Close a second: the app redraws from its
     * scheduler a moment after each change, and a tap on the old view would put the redraw off.
     */
    static boolean closeUntil(AppHost host, String text) {
        long end = System.currentTimeMillis() + 20000;
        // Each check waits up to a second for the text, and Close is tapped only when the text did
        // not show; the whole loop is limited to 20 seconds.
        while (!host.showsText(text, 1000)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The Close caption is looked up by code 7; the result of the tap is ignored, so a
            // missing button only costs another round.
            host.tap(ResourceStore.getStringByCode(7));
        }
        return true;
    }

    /** The next command (type 58) with this code the app sent; others on the way are skipped. */
    static DispatchServer.Packet awaitCommand(DispatchServer server, int code) throws InterruptedException {
        DispatchServer.Packet p;
        do {
            p = server.awaitPacket(58, 10000);
        } while (p != null && p.u8(0) != code);
        return p;
    }

    private static View more(AppHost host) {
        // The three ids the extra button has across screen layouts; the first one that is shown
        // and whose click is handled is returned.
        for (int id : new int[]{R.id.id_cl_bottom_button_extra, R.id.id_tx_extra_button, R.id.id_co_extra_button}) {
            View button = host.screen().findViewById(id);
            if (button != null && button.isShown() && button.performClick()) {
                return button;
            }
        }
        return null;
    }
}
