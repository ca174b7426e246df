/*
 * Walks the settings page reached from the disconnected list, checking that each change lands in
 * AppSettings or on screen. The changes are four table columns, the "Колокол" sound with its
 * preview, a new logon from Connect that shows a grid in four columns, and Restore defaults after
 * its confirmation. back() and tap() are the helpers each step uses.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.GridView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.calbeto.app.AppSettings;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** S1: the in-app settings page from the disconnected list: a choice, a sound with its preview, Connect, restore defaults. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsPageTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    private void back() {
        // Only the key-down event is sent, straight to the activity on top.
        host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Taps one text, then the next, each as soon as it shows. */
    private boolean tap(String... texts) {
        for (String text : texts) {
            // Each text gets up to 10 s; the first that never taps stops the chain with false.
            if (!host.runUntil(() -> host.tap(text), 10000)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void settingsFromTheDisconnectedListAreStoredUsedAndRestored() throws Exception {
        List<ShadowMediaPlayer> players = AppHost.mediaPlayers();
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());
        AppSettings settings = BaseApplication.getInstance().getPreferences();
        String settingsItem = ResourceStore.getString((short) 30007), ok = ResourceStore.getString((short) 193);
        // Ending the session brings up the disconnected list, whose row of string 30007 opens the
        // settings page.
        server.push("disconnect");
        assertTrue(host.runUntil(() -> host.tap(settingsItem), 20000));

        // Display: 4 table columns instead of 3.
        assertTrue(tap("Display", "Количество столбцов в таблицах", "4", ok));
        // Both the setting's name and the chosen 4 must show after OK.
        assertTrue(host.runUntil(() -> host.texts().containsAll(List.of("Количество столбцов в таблицах", "4")), 5000));
        back();

        // Sounds: the new order's sound, picked from the list, plays at once as a preview; OK keeps it
        // where initSignals reads it.
        assertTrue(tap("Sounds", "Аккорд", "Колокол"));
        // The pick alone, before OK, starts a player on R.raw.bell.
        assertTrue(host.runUntil(() -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.bell), 10000));
        assertTrue(tap(ok));
        // After OK, key 100142 holds "3"; Restore defaults later sets it to "17".
        assertTrue(host.runUntil(() -> "3".equals(settings.getString(100142, "-1")), 5000));
        back();

        // Connection: Connect logs on again; a grid then shows its cells in 4 columns.
        assertTrue(tap("Connection", ResourceStore.getString((short) 205)));
        assertTrue(host.showsText("Go online", 30000));
        server.push("grid");
        // The grid comes from the server after the new logon; its 4 columns show the display
        // choice in use.
        assertTrue(host.runUntil(() -> {
            GridView grid = host.top().findViewById(R.id.grid_cell_layout);
            return grid != null && grid.getNumColumns() == 4;
        }, 20000));

        // Restore defaults asks first; Yes brings the defaults back.
        server.push("disconnect");
        assertTrue(host.runUntil(() -> host.tap(settingsItem), 20000));
        assertTrue(tap("Restore defaults"));
        assertTrue(host.showsText("Restore the default settings?", 5000));
        assertTrue(tap(ResourceStore.getString((short) 190)));
        // The default "2" means a missing key fails the wait; only a stored "3" passes.
        assertTrue(host.runUntil(() -> "3".equals(settings.getString(91, "2")), 5000));
        assertEquals("17", settings.getString(100142, "-1"));
        // getBoolean takes no default here: all three keys must read true after the restore.
        assertTrue(settings.getBoolean(145) && settings.getBoolean(150) && settings.getBoolean(155));
    }
}
