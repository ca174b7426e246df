/*
 * Sends screen off, screen on and user present broadcasts while the launcher is up. It reads the
 * log lines the receiver writes under the app's tag, keeping those that start with "Экран". It
 * then closes the launcher and checks that a further broadcast adds none.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.calbeto.app.BaseApplication;
import stub.DispatchServer;

/** M3: the launcher activity's receiver notes screen off, screen on and unlock while the activity lives. */
@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        // Only the server is stopped here, because the test stops the host itself to close the
        // launcher.
        server.stop();
    }

    @Test
    public void screenOffOnAndUnlockAreNotedUntilTheLauncherCloses() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online()); // the launcher relaunched on each new screen: one instance receives
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Waits for all three lines before checking their order.
        assertTrue(host.runUntil(() -> screenNotes().size() == 3, 10000));
        assertEquals(List.of("Экран выключен", "Экран включен", "Экран разблокирован"), screenNotes());

        // Closing the launcher unregisters the receiver.
        host.stop();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the main looper dry, so a receiver still registered would have logged before the
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, screenNotes().size());
    }

    private static List<String> screenNotes() {
        // Entries with other text are dropped.
        return ShadowLog.getLogsForTag(BaseApplication.appName).stream()
                .map(item -> item.msg).filter(msg -> msg.startsWith("Экран")).collect(Collectors.toList());
    }
}
