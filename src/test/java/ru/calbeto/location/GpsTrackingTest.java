/*
 * Drives the app under Robolectric through AppHost and a DispatchServer stub with GPS on and the
 * lost and restored signals enabled. After logon the test expects a GPS listener, the starting
 * icon and one sunrise sound; then moving fixes must produce a type 46 packet carrying the
 * position and the started icon; then disabling the provider must show the off icon and play
 * gong_small once. fix builds each location, gpsIndicator reads the status image of the top
 * activity and played counts media players made for a sound.
 */
package ru.calbeto.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.calbeto.app.AppSettings;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.StatusIcons;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/** G1j: after logon the app follows the GPS receiver, reports positions and shows and sounds the GPS state. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {

    private DispatchServer server;
    private AppHost host;
    /**
     * Grows by 1.1 s with each fix, so successive fixes are spaced on the elapsed realtime clock
     * whatever the wall time.
     */
    private long fixNanos;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    /** A fix as the receiver gives it, 1.1 s after the one before (the app asks for one a second at most). */
    private Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(fixNanos += 1_100_000_000L);
        return fix;
    }

    private Drawable gpsIndicator() {
        ImageView view = host.top().findViewById(R.id.cmdl_i_img_gps);
        // Null while the top activity has no GPS status view.
        return view == null ? null : view.getDrawable();
    }

    private static long played(List<ShadowMediaPlayer> players, int sound) {
        // Counts players created with that raw resource, so one play per sound is expected at each
        // check.
        return players.stream().filter(p -> p.getSourceResId() == sound).count();
    }

    @Test
    public void positionsReachTheServerAndTheIndicatorAndSignalsFollowTheReceiver() throws Exception {
        List<ShadowMediaPlayer> players = AppHost.mediaPlayers();
        server = AppHost.server();
        host = new AppHost(server);
        // The driver switches on the "GPS lost" (gong_small) and "GPS restored" (sunrise) signals,
        // off by default; the signals page then reloads the sounds.
        AppSettings settings = BaseApplication.getInstance().getPreferences();
        settings.setBoolean(148, true);
        settings.setBoolean(149, true);
        BaseApplication.getInstance().resetSignalManager();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(host.online());

        // After logon GPS starts: the receiver is listened to, the indicator shows "on, no fix yet".
        assertTrue(host.runUntil(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                && gpsIndicator() == StatusIcons.gpsStarting && played(players, R.raw.sunrise) == 1, 10000));

        // A moving car: the indicator shows the fix, and a position reaches the server (type 46).
        double[] lat = {55.75};
        assertTrue(host.runUntil(() -> {
            // Each step moves 0.0001° north, about 11 m, more than the 5 m under which GeoUtils
            // treats points as the same.
            gps.simulateLocation(fix(lat[0] += 0.0001, 37.61));
            return server.received().stream().anyMatch(p -> p.type == 46);
        }, 30000));
        // Field 1 of the packet is the latitude and field 2 the longitude, as doubles.
        DispatchServer.Packet position = server.awaitPacket(46, 0);
        // The reported latitude lies past the start and no further than the last fix fed.
        assertTrue(position.f64(1) > 55.75 && position.f64(1) <= lat[0]);
        assertEquals(37.61, position.f64(2), 1e-9);
        // Icons are compared by identity with the StatusIcons drawables.
        assertTrue(host.runUntil(() -> gpsIndicator() == StatusIcons.gpsStarted, 10000));

        // The receiver goes off: the indicator says so and "GPS lost" plays.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(host.runUntil(() -> gpsIndicator() == StatusIcons.gpsOff && played(players, R.raw.gong_small) == 1, 10000));
    }
}
