/*
 * Brings the app online against a DispatchServer with a fresh GPS fix, then raises and cancels the
 * alarm through the volume keys, the options menu, a reconnect and a server screen. Packet 58 is
 * checked each time: its first byte is 21, followed by the int 1 when the alarm is raised and by
 * no argument when it is cancelled. The foreground notification's icon tracks the state: yellow
 * while unconfirmed, red after the server confirms, and plain after the server resets it. Every
 * wait goes through host.runUntil, so the app's threads and the main looper move on between
 * checks.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.KeyEvent;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLocationManager;

import ru.calbeto.location.GpsTracker;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** H1: the alarm raised and cancelled by the volume keys, the options menu and command 21. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    /**
     * 0 when the service has no foreground notification yet, which matches none of the icons
     * compared against.
     */
    private int icon() {
        Notification n = shadowOf(host.service).getLastForegroundNotification();
        return n == null ? 0 : n.icon;
    }

    private void press(Activity activity, int key) {
        // Sends both halves of a key press, down then up, to the activity given.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    private boolean menuItem(String title) {
        // Builds the options menu afresh on each call so it reflects the current alarm state, then
        // clicks the first item whose title equals the text.
        RoboMenu menu = new RoboMenu(host.top());
        host.top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return shadowOf(host.top()).clickMenuItem(menu.getItem(i).getItemId());
            }
        }
        return false;
    }

    @Test
    public void volumeKeysMenuAndCommand21RaiseAndCancelTheAlarm() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(host.online());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        // Each pass restamps the fix with the current time and sends it again, until
        // GpsTracker.fillCachedFix reports that it holds a position.
        assertTrue(host.runUntil(() -> {
            fix.setTime(System.currentTimeMillis());
            gps.simulateLocation(fix);
            return GpsTracker.fillCachedFix(new Vector());
        }, 20000));

        // Volume up, then volume down: the alarm goes out with the position; yellow until confirmed.
        press(host.top(), KeyEvent.KEYCODE_VOLUME_UP);
        // Volume up followed by volume down is the sequence that raises the alarm.
        press(host.top(), KeyEvent.KEYCODE_VOLUME_DOWN);
        DispatchServer.Packet on = server.awaitPacket(58, 10000);
        assertEquals(21, on.u8(0));
        assertEquals(1, on.i32(1));
        // Fields 254 and 253 of the packet carry the fix's latitude and longitude.
        assertEquals(55.75, on.f64(254), 1e-9);
        assertEquals(37.61, on.f64(253), 1e-9);
        assertTrue(host.runUntil(() -> icon() == R.drawable.maxima64_yellow, 5000));

        // The server confirms: red icon, 2 s of vibration, the screen flashes once (the other theme, then back).
        int theme = host.top().getThemeResId();
        int before = host.activities.size();
        server.push("alarmack 1");
        assertTrue(host.runUntil(() -> icon() == R.drawable.maxima64_red, 5000));
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(host.runUntil(() -> shadowOf(vibrator).getMilliseconds() == 2000, 5000));
        // skip(before) limits the search to activities started after the confirmation.
        assertTrue(host.runUntil(() -> host.activities.stream().skip(before).anyMatch(a -> a.get().getThemeResId() != theme), 5000));
        // The flash is over once yet another activity has started and the top one wears the
        // original theme again.
        assertTrue(host.runUntil(() -> host.activities.size() > before + 1 && host.top().getThemeResId() == theme, 10000));

        // The options menu now offers the cancel item: the alarm goes off (no argument), yellow again.
        assertTrue(host.showsText("Go online", 5000));
        // The cancel item is found by its title on the rebuilt menu and is offered only while the
        // alarm is on.
        assertTrue(menuItem("Отбой тревоги"));
        DispatchServer.Packet off = server.awaitPacket(58, 10000);
        assertEquals(21, off.u8(0));
        // has(1) is false: a cancel carries no argument.
        assertFalse(off.has(1));
        assertTrue(host.runUntil(() -> icon() == R.drawable.maxima64_yellow, 5000));

        // Unconfirmed, the state is sent again when the app connects anew; the reset restores the icon.
        server.clearReceived(); // the ack awaited below is the new logon's, not the first one's
        // The server drops the link; text 137 is then retried until it can be tapped to connect
        // again.
        server.push("disconnect");
        String connect = ResourceStore.getString((short) 137);
        assertTrue(host.runUntil(() -> host.tap(connect), 20000));
        // Packet 5 from the new logon comes first, then the unconfirmed alarm state is sent again.
        assertNotNull(server.awaitPacket(5, 20000));
        DispatchServer.Packet again = server.awaitPacket(58, 10000);
        assertEquals(21, again.u8(0));
        assertFalse(again.has(1));
        // A confirmation carrying 0 resets the state, and the icon goes back to the plain one.
        server.push("alarmack 0");
        assertTrue(host.runUntil(() -> icon() == R.drawable.maxima64, 5000));

        // Command 21 from a server's screen raises it again.
        server.push("list alarm");
        assertTrue(host.runUntil(() -> {
            // Closes any hint on each pass, since a hint can cover the server's screen and hide
            // the Alarm text.
            host.closeHint();
            return host.tap("Alarm");
        }, 20000));
        DispatchServer.Packet command = server.awaitPacket(58, 10000);
        assertEquals(21, command.u8(0));
        assertEquals(1, command.i32(1));
    }
}
