/*
 * Runs the app under Robolectric through AppHost against a DispatchServer stub with fine location
 * granted and the GPS provider off. Logging on must bring up the GPS question, tapping the answer
 * with text 190 must start the location source settings screen for a result, and returning with
 * GPS switched on must register a GPS listener and reach the screen showing "Go online". After
 * each test both the host and the server are stopped.
 */
package ru.calbeto.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;

import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** G1j: GPS off at logon: the driver is asked, sent to the location settings, and tracking starts on the way back. */
@RunWith(RobolectricTestRunner.class)
public class GpsSettingsTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void gpsOffAtLogonSendsTheDriverToTheSettingsAndStartsOnReturn() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.start();
        // The connect step may show either text, so both are tried.
        String[] connect = {ResourceStore.getString((short) 205), ResourceStore.getString((short) 137)};
        // runUntil retries for up to 10000 ms until one tap reports true.
        assertTrue(host.runUntil(() -> host.tap(connect[0]) || host.tap(connect[1]), 10000));

        assertTrue(host.showsText("GPS отключен. Включить?", 30000));
        assertTrue(host.tap(ResourceStore.getString((short) 190)));
        Activity activity = host.top();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // The driver switches GPS on and comes back: the question is gone and GPS is followed.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result code is CANCELED; tracking must still start because the provider is now on.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(host.runUntil(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10000));
        assertTrue(host.showsText("Go online", 10000));
    }
}
