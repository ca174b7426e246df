/*
 * Drives the main menu while online, then the list the root shows once the server ends the
 * session. Tapping the item of string 144 sends a type 58 packet whose first byte is 22, and the
 * item of string 147 sends 250. After the "disconnect" push the root shows exactly four rows, and
 * the third, string 138, opens a screen that shows the app's version.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** Menus: a command tapped in the online main menu goes out as type 58, 250 too without key 9; the disconnected list and its About. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void mainMenuCommandGoesOutAndTheDisconnectedListShowsAbout() throws Exception {
        server = AppHost.server();
        server.setCallNotice(false);
        host = new AppHost(server);
        assertTrue(host.online());

        assertTrue(host.tap(ResourceStore.getString((short) 144)));
        DispatchServer.Packet command = server.awaitPacket(58, 10000);
        assertNotNull(command);
        assertEquals(22, command.u8(0));
        // Key 9 false in the parameters: 250 goes out too, as the router sends any code it does not take.
        String callMe = ResourceStore.getString((short) 147);
        server.push("menu");
        // The item of string 147 sits low in the list. Selecting row 8 scrolls it into view, and
        // the tap is tried again on each pass until it finds the row.
        assertTrue(host.runUntil(() -> {
            ListView menu = host.top().findViewById(R.id.id_cmdl_list);
            if (menu != null) {
                menu.setSelection(8);
            }
            return host.tap(callMe);
        }, 10000));
        assertEquals(250, server.awaitPacket(58, 10000).u8(0));

        // The server ends the session: the idle root shows the disconnected list.
        assertTrue(server.push("disconnect"));
        String[] list = {ResourceStore.getString((short) 137), ResourceStore.getString((short) 30007),
                ResourceStore.getString((short) 138), ResourceStore.getString((short) 139)};
        // equals checks the order of the four rows as well as their texts.
        assertTrue(host.runUntil(() -> host.texts().equals(Arrays.asList(list)), 10000));
        assertTrue(host.tap(list[2]));
        assertTrue(host.showsText(BaseApplication.appVersion, 10000));
    }
}
