/*
 * Checks where commands tapped on screens end up: shown locally, asked about first, sent as type
 * 58, or closing a screen. The server is set to send call-notice data before the host connects.
 * Each step opens a screen through Screens, taps a command and waits for the next screen's text or
 * for a packet. The last check scans everything received to prove no type 58 with code 250 ever
 * went out.
 */
package ru.calbeto.taxi.driver.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** A command tapped on a screen goes where TaxiDriverService's router sends it. */
@RunWith(RobolectricTestRunner.class)
public class CommandRouterTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void commandsGoOutAskOrCloseAsTheRouterSays() throws Exception {
        server = AppHost.server();
        // Set before AppHost connects, so the data is there from the first screen.
        server.setCallNotice(true);
        host = new AppHost(server);
        assertTrue(host.online());

        // 250 with the parameters' key 9 shows key 10 instead of going out; the box's 7 closes it.
        String callMe = ResourceStore.getString((short) 147);
        // ListView lays out only visible rows, so the list is scrolled to position 8 to bring this
        // command's row on screen.
        Screens.find(host.screen(), ListView.class).setSelection(8);
        assertTrue(host.showsText(callMe, 20000));
        assertTrue(host.tap(callMe));
        assertTrue(host.showsText("Test Driver", 20000));
        assertTrue(host.tap(ResourceStore.getStringByCode(7)));
        assertTrue(host.showsText(ResourceStore.getString((short) 141), 20000));

        // Any other code goes out as type 58 with the screen's count, its id (here from the chooser,
        // which also closes the list: it is not expanded).
        assertTrue(Screens.open(host, server, "list", "Test list"));
        choose("Refresh");
        DispatchServer.Packet command = host.awaitPacket(server, 58, 20000);
        // Code 25 and the screen id 12 are the fields checked.
        assertEquals(25, command.u8(0));
        assertEquals(12, command.i32(1));

        // 253 asks first, also from the first button, which hands the code cut to a byte: No sends
        // nothing, Yes sends 253.
        assertTrue(Screens.open(host, server, "list", "Test list"));
        // Kept so the test can show the first answer leaves this very ScreenState open.
        ScreenState list = Screens.shown(host);
        assertTrue(host.showsText("Refuse", 20000));
        assertTrue(host.tap("Refuse"));
        assertTrue(host.showsText(ResourceStore.getString((short) 200), 20000));
        // First answer, string 191: nothing is sent and the list stays.
        assertTrue(host.tap(ResourceStore.getString((short) 191)));
        assertTrue(host.runUntil(() -> Screens.shown(host) == list && host.texts().contains("Refuse"), 20000));
        assertTrue(host.tap("Refuse"));
        assertTrue(host.showsText(ResourceStore.getString((short) 200), 20000));
        // Second answer, string 190: the command goes out.
        assertTrue(host.tap(ResourceStore.getString((short) 190)));
        command = host.awaitPacket(server, 58, 20000);
        assertEquals(253, command.u8(0));
        assertFalse(command.has(1));

        // 7 closes the top screen.
        server.push("menu");
        assertTrue(Screens.open(host, server, "list", "Test list"));
        choose("Close");
        assertTrue(host.showsText(ResourceStore.getString((short) 141), 20000));
        // Over the whole test, no type 58 with code 250 reached the server.
        assertTrue(server.received().stream().noneMatch(p -> p.type == 58 && p.u8(0) == 250));
    }

    /** Picks a command in the shown list's chooser (its second button). */
    private void choose(String command) {
        // The chooser opens from the extra bottom button.
        assertTrue(Screens.tap(host, R.id.id_cl_bottom_button_extra));
        assertTrue(host.showsText(command, 20000));
        assertTrue(host.tap(command));
    }
}
