package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** Menus: a command tapped in the online main menu goes out as type 58; the disconnected list and its About. */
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
        host = new AppHost(server);
        assertTrue(host.online());

        assertTrue(host.tap(ResourceStore.getString((short) 144)));
        DispatchServer.Packet command = server.awaitPacket(58, 10000);
        assertNotNull(command);
        assertEquals(22, command.u8(0));

        // The server ends the session: the idle root shows the disconnected list.
        assertTrue(server.push("disconnect"));
        String[] list = {ResourceStore.getString((short) 137), ResourceStore.getString((short) 30007),
                ResourceStore.getString((short) 138), ResourceStore.getString((short) 139)};
        assertTrue(host.runUntil(() -> host.texts().equals(Arrays.asList(list)), 10000));
        assertTrue(host.tap(list[2]));
        assertTrue(host.showsText(BaseApplication.appVersion, 10000));
    }
}
