/*
 * Opens the phone settings screen, OptionsActivity, from options menu item 1003, then its network
 * and sounds screens, going back to OptionsActivity after each. Before the service is bound it
 * also builds the launcher's menu on a separate activity, to check that the item is already there.
 * opens() chains three waits: the tap, the target screen showing its text, and the return.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import stub.DispatchServer;

/** S2: the phone's settings from the options menu, and from there the network and sounds screens. */
@RunWith(RobolectricTestRunner.class)
public class OptionsScreensTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    /** Taps the row, waits for the screen it opens, and goes back from it as the Back key does. */
    private boolean opens(String row, Class<? extends Activity> screen, String text) {
        boolean shown = host.runUntil(() -> host.tap(row), 10000)
                && host.runUntil(() -> screen.isInstance(host.top()) && host.texts().contains(text), 10000);
        // Back is pressed even when the screen never showed, so the next call starts from whatever
        // is on top; the result still fails through shown.
        host.top().onBackPressed();
        return shown && host.runUntil(() -> host.top() instanceof OptionsActivity, 10000);
    }

    @Test
    public void theMenuOpensTheSettingsAndTheyOpenTheNetworkAndSoundsScreens() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        // A menu built before the service is bound (a phone builds it as the window first shows)
        // offers the settings too.
        ActivityController<MaximaTaxiDriverActivity> early = Robolectric.buildActivity(MaximaTaxiDriverActivity.class).create();
        RoboMenu menu = new RoboMenu(early.get());
        early.get().onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(1003));
        early.destroy();
        // Drops the service starts that the early activity recorded, so the record then holds only
        // those that follow.
        shadowOf(host.app).clearStartedServices();
        assertTrue(host.online());
        // The logon's last screen update relaunches the launcher over all else within a second.
        host.runUntil(() -> false, 2000);
        Activity activity = host.top();
        // A fresh RoboMenu is built on the activity now on top so that clickMenuItem finds item
        // 1003 there.
        activity.onCreateOptionsMenu(new RoboMenu(activity));
        assertTrue(shadowOf(activity).clickMenuItem(1003));
        assertTrue(host.runUntil(() -> host.top() instanceof OptionsActivity && host.texts().contains("Тема оформления"), 10000));

        assertTrue(opens("Сеть", OptionsActivity_Network.class, "Серверы (адрес:порт через запятую)"));
        assertTrue(opens("Звуки", OptionsActivity_Signals.class, "Папка со звуками"));
    }
}
