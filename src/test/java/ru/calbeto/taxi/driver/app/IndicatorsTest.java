/*
 * Checks the status icons: the top screen's connection and GPS icons, and the foreground
 * notification icon. The notification icon turns yellow when the alarm is sent, red when the
 * server confirms it, and back to normal when the server resets it. A short ping interval and idle
 * timeout on the server keep the final loss of the link within the 40 s wait. Clicking the
 * connection icon must open the options menu.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import ru.calbeto.app.StatusIcons;
import ru.calbeto.taxi.driver.R;
import stub.DispatchServer;

/** A8: the notification icon and every screen's connection and GPS icons follow the state. */
@RunWith(RobolectricTestRunner.class)
public class IndicatorsTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    private int notificationIcon() {
        Notification n = shadowOf(host.service).getLastForegroundNotification();
        // Returns 0 while the service has no foreground notification, so the waits just keep
        // polling.
        return n == null ? 0 : n.icon;
    }

    private ImageView indicator(int id) {
        return host.top().findViewById(id);
    }

    @Test
    public void theIconsFollowConnectionGpsAndAlarmAndTheConnectionIconOpensTheMenu() throws Exception {
        server = new DispatchServer(0, AppHost.LOGIN, AppHost.PASSWORD);
        server.setOutput(null);
        server.setPingIntervalMs(1000);
        server.setIdleTimeoutS(5);
        server.start();
        host = new AppHost(server);
        assertTrue(host.online());
        // assertSame requires the very StatusIcons instance, not an equal drawable.
        assertSame(StatusIcons.connectionOk, indicator(R.id.cmdl_i_img_conn).getDrawable());
        assertTrue(notificationIcon() == R.drawable.maxima64);

        // GPS reports "started": the GPS icon follows.
        host.service.onGpsStateChanged(2);
        // With GPS state 2 passed in, the icon must become StatusIcons.gpsStarted.
        assertTrue(host.runUntil(() -> indicator(R.id.cmdl_i_img_gps).getDrawable() == StatusIcons.gpsStarted, 5000));

        // The connection icon opens the options menu.
        assertNull(shadowOf(host.top()).getOptionsMenu());
        assertTrue(indicator(R.id.cmdl_i_img_conn).performClick());
        Menu menu = shadowOf(host.top()).getOptionsMenu();
        assertNotNull(menu);
        assertNotNull(menu.findItem(0));

        // The alarm: yellow while sent, red when the server confirms it, normal when it resets it.
        RoboMenu options = new RoboMenu(host.top());
        host.top().onCreateOptionsMenu(options);
        host.top().onOptionsItemSelected(options.findItem(1001));
        assertTrue(host.runUntil(() -> notificationIcon() == R.drawable.maxima64_yellow, 5000));
        server.push("alarmack 1");
        assertTrue(host.runUntil(() -> notificationIcon() == R.drawable.maxima64_red, 5000));
        server.push("alarmack 0");
        assertTrue(host.runUntil(() -> notificationIcon() == R.drawable.maxima64, 5000));

        // The server goes away: the link times out, a reconnect fails, and the icon shows it.
        server.stop();
        // 40 s leaves room for the 5 s idle timeout and a failed reconnect.
        assertTrue(host.runUntil(() -> indicator(R.id.cmdl_i_img_conn).getDrawable() == StatusIcons.connectionFail, 40000));
    }
}
