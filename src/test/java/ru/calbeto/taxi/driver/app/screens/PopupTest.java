/*
 * Checks messages pushed by the server: their text and title, their acknowledgement and how they
 * close. The ack id is read back from the type 60 packet the server itself sent, so the test need
 * not know it in advance. The self-closing message is timed by the wall clock, and the last check
 * confirms that no other acknowledgement arrived.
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

/** Type 60 messages show with their title, acknowledged (48) by id or closing by themselves; type 66 likewise. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void messagesShowAreAcknowledgedAndCloseByThemselves() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());

        // A message with an ack id stays until closed and is acknowledged with its id.
        server.push("message Hello driver");
        assertTrue(host.showsText("Hello driver", 20000));
        assertTrue(host.texts().contains("Dispatcher"));
        // reduce keeps the last type 60 sent, the message just pushed; get fails if none was sent.
        int ackId = server.sent().stream().filter(p -> p.type == 60).reduce((a, b) -> b).get().i32(1);
        // The acknowledgement's field 0 must repeat that id.
        assertEquals(ackId, host.awaitPacket(server, 48, 20000).i32(0));
        assertTrue(host.tap(ResourceStore.getStringByCode(7)));
        assertTrue(host.showsText(ResourceStore.getString((short) 141), 20000));

        // One with seconds (f4 = 2) and no ack id closes by itself.
        server.push("popup Closes by itself");
        assertTrue(host.showsText("Closes by itself", 20000));
        // Taken once the text shows, so the span checked below covers only its time on screen.
        long shown = System.currentTimeMillis();
        assertTrue(host.texts().contains("Notice"));
        assertTrue(host.runUntil(() -> !host.texts().contains("Closes by itself"), 20000));
        // It must stay at least a second before closing by itself.
        assertTrue(System.currentTimeMillis() - shown > 1000);

        // Type 66 shows its text for its status seconds.
        server.push("status Status text");
        assertTrue(host.showsText("Status text", 20000));
        assertTrue(host.runUntil(() -> !host.texts().contains("Status text"), 20000));
        // A zero timeout checks only what has already arrived: neither the pop-up nor the status
        // text was acknowledged.
        assertNull(server.awaitPacket(48, 0));
    }
}
