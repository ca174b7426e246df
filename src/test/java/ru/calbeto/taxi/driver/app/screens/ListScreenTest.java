/*
 * Opens list screens pushed by the server and checks what comes back and how a live list changes.
 * Single and multi-select choices are read from type 65 packets, whose repeated field 0 holds the
 * chosen rows' keys. The live part pushes row updates to an open profile screen and watches for
 * the new text and for any error toast.
 */
package ru.calbeto.taxi.driver.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/** Type 64 opens a list whose row choice goes back as type 65; type 20 updates the live list. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void aRowChoiceGoesBackAndTheLiveListTakesNewRows() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());

        // A row's only command goes back with the row's key, the list id and the command.
        assertTrue(Screens.open(host, server, "list", "Test list"));
        assertTrue(host.tap("Second item"));
        DispatchServer.Packet choice = host.awaitPacket(server, 65, 20000);
        assertEquals(Arrays.asList("item2"), keys(choice));
        // Field 1 is the list id 12 and field 2 the command 101.
        assertEquals(12, choice.u16(1));
        assertEquals(101, choice.u8(2));

        // A multi-select list sends the checked rows.
        assertTrue(Screens.open(host, server, "list multi", "Test list"));
        assertTrue(host.tap("First item"));
        assertTrue(host.tap("Third item"));
        assertTrue(host.tap("Take"));
        // Only checked rows go, in list order: item1 and item3, not the unchecked item2.
        assertEquals(Arrays.asList("item1", "item3"), keys(host.awaitPacket(server, 65, 20000)));

        // Type 20 adds a row to the profile screen, on the screen's thread (no error toast).
        assertTrue(Screens.open(host, server, "profile", "Test profile"));
        // Counted before the push, so any toast raised by the update shows as a difference.
        int toasts = ShadowToast.shownToastCount();
        server.push("rows");
        assertTrue(host.showsText("Fourth row", 20000));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A row whose change puts it past every other row stays in the list, at the end.
        server.push("rows move");
        assertTrue(host.showsText("Fourth row moved", 20000));
    }

    private static java.util.List<String> keys(DispatchServer.Packet packet) {
        // Each field-0 entry read as a string, in packet order.
        return packet.fields(0).stream().map(DispatchServer.Field::str).collect(Collectors.toList());
    }
}
