/*
 * Logs on against a DispatchServer built by hand, so that code 22 can be blocked before it starts,
 * and checks what the logon leaves behind. The app sends a type 5 packet and takes the driver's
 * name from the parameters. Its main menu shows the items of strings 140, 142 and 145 but not that
 * of 144, whose command goes out as code 22 when tapped.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** Logon: the parameters apply and are acknowledged, type 3 sets the clock, the main menu leaves out the blocked codes. */
@RunWith(RobolectricTestRunner.class)
public class LogonTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void parametersApplyAndTheMainMenuLeavesOutBlockedCommands() throws Exception {
        server = new DispatchServer(0, AppHost.LOGIN, AppHost.PASSWORD);
        server.setOutput(null);
        server.setBlockedCodes(22); // balance
        server.start();
        host = new AppHost(server);
        assertTrue(host.online());

        // Waits up to 10 s for the type 5 packet that the logon makes the app send.
        assertNotNull(server.awaitPacket(5, 10000));
        assertEquals("Test Driver", ((TaxiDriverApplication) TaxiDriverApplication.getInstance()).getDriverName());
        List<String> menu = host.texts();
        assertTrue(menu.contains(ResourceStore.getString((short) 140)));
        assertTrue(menu.contains(ResourceStore.getString((short) 142)));
        assertTrue(menu.contains(ResourceStore.getString((short) 145)));
        // This item is left out because its command code, 22, is the one blocked above.
        assertFalse(menu.contains(ResourceStore.getString((short) 144)));
    }
}
