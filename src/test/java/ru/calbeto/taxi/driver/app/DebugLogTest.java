/*
 * Checks the debug log switch in the options menu. Selecting the item with id 555 once turns
 * logging to log.txt on, and selecting it again turns it off. Screen-off and screen-on broadcasts
 * give the app events to log: the first must reach the file, and the second must reach only the
 * Android log under the app's tag.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import ru.calbeto.app.BaseApplication;
import stub.DispatchServer;

/** M2: the options menu switches the debug log on and off; while on, the app writes log.txt. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void theMenuItemSwitchesTheLogFileOnAndOff() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());
        // The file lies in external storage under the app's storage directory, and it must be
        // absent before logging is switched on.
        File log = new File(Environment.getExternalStorageDirectory(), BaseApplication.getStorageDir() + "log.txt");
        assertFalse(log.exists());

        // The phone builds the options menu from the activity and hands the chosen item back (id 555).
        Activity activity = host.top();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(555);
        assertNotNull(item);
        assertFalse(item.isChecked());
        // Selecting the same item flips its checked state, which the next assert reads.
        activity.onOptionsItemSelected(item);
        assertTrue(item.isChecked());
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(host.runUntil(() -> read(log).contains("Экран выключен"), 10000));
        // A line logged before the broadcast is in the file too.
        assertTrue(read(log).contains("Программа запущена"));

        activity.onOptionsItemSelected(item);
        assertFalse(item.isChecked());
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Waiting for the Android log entry shows the event was handled, so its absence from the
        // file is not just a timing gap.
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag(BaseApplication.appName).stream()
                .anyMatch(entry -> entry.msg.equals("Экран включен")), 10000));
        assertFalse(read(log).contains("Экран включен"));
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty, so the waits above can poll before the file exists; a
            // read failure stops the test.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
