/*
 * Pushes four commands to a DispatchServer through AppHost and, after each one, waits for the
 * screen's text and checks the kind held in the service's state. The reply step also awaits the
 * count acknowledgement and times how long its text stays up.
 */
package ru.calbeto.taxi.driver.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** Type 32 codes 17, 18 and 22 open their screens; a reply's text shows 5 s and its ack count goes back (34). */
@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void resultCodesOpenTheirScreensAndARepliesTextShows() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());

        server.push("orders");
        assertTrue(host.showsText("Station sq. -> Airport", 20000));
        assertTrue(host.texts().contains("Orders nearby"));
        assertEquals(17, host.service.getState().getKind());
        server.push("formlist");
        assertTrue(host.showsText("Text of the notice", 20000));
        assertTrue(host.texts().contains("Test notice"));
        assertEquals(18, host.service.getState().getKind());
        server.push("profile");
        assertTrue(host.showsText("Test profile", 20000));
        assertEquals(22, host.service.getState().getKind());
        // A zero timeout checks only once, at once: none of the three screens made the app send
        // type 34.
        assertNull(server.awaitPacket(34, 0));

        server.push("reply Balance: 100");
        assertTrue(host.showsText("Balance: 100", 20000));
        assertTrue(host.texts().contains(ResourceStore.getString((short) 164)));
        // The server's reply carries count 1 in field 1, so the app's type 34 should carry 1 in
        // field 0.
        assertEquals(1, host.awaitPacket(server, 34, 20000).i32(0));
        long shown = System.currentTimeMillis();
        assertTrue(host.runUntil(() -> !host.texts().contains("Balance: 100"), 20000));
        // The bound is over 3 s rather than 5 because the clock starts only after the text was
        // seen and the ack awaited.
        assertTrue(System.currentTimeMillis() - shown > 3000);
    }
}
