/*
 * Assigns order A-1001 through the stub server, then pushes a dispatcher change naming B-2002. It
 * waits for the app's type 39 packet, checks that the packet names both orders, and checks that
 * the current order's screen is still shown.
 */
package ru.calbeto.taxi.driver.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/** E4: a dispatcher's change to an order other than the current one is reported back as a text (type 39). */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticTextTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void aChangeToAnotherOrderGoesBackAsADiagnosticText() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());
        server.push("order A-1001");
        assertTrue(host.showsText("Left for the client", 20000));

        // The change names B-2002, not the order on screen, which is the case the app answers with
        // a text instead of applying it.
        server.push("change 200 B-2002");
        assertTrue(host.runUntil(() -> server.received().stream().anyMatch(p -> p.type == 39), 20000));
        DispatchServer.Packet text = server.awaitPacket(39, 1000);
        // Field 0 must be 2, and string 1 must name both ids in parentheses; the string itself
        // serves as the failure message.
        assertEquals(2, text.u8(0));
        assertTrue(text.str(1), text.str(1).contains("(B-2002)") && text.str(1).contains("(A-1001)"));
        assertTrue(host.texts().contains("Left for the client"));
    }
}
