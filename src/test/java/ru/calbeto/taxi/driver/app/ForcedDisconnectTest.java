/*
 * Checks a forced disconnect: after logon, the server is told to kick with code 3. The app must
 * then show its failed-connection text and a line containing string 181, and it must report the
 * service offline.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** A5: the server sends type 19 with a code: the app says why and drops the link. */
@RunWith(RobolectricTestRunner.class)
public class ForcedDisconnectTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void aKickShowsTheTextForItsCodeAndDropsTheLink() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());
        assertTrue(host.service.isOnline());

        server.push("kick 3");
        assertTrue(host.showsText("Подключение не удалось", 10000));
        // The code's text is only part of a longer line, so contains is used rather than equals.
        assertTrue(host.texts().stream().anyMatch(t -> t.contains(ResourceStore.getString((short) 181))));
        assertFalse(host.service.isOnline());
    }
}
