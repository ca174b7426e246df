/*
 * Checks failover on the first Connect with a server list of a dead address followed by a live
 * DispatchServer. The first Connect tap tries the dead address and ends on an error screen; once
 * that is closed, the second tap reaches the live server. The progress dialog then closes, and the
 * wait screen stays until the test lets the server send its logon trigger. The @After method stops
 * both host and server, so the test must assign both fields.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/**
 * Connect: one address of the server list a Connect; a dead one fails the Connect and turns the list,
 * and the next Connect goes to the second server, with the progress, the wait screen and a first logon.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void aDeadFirstServerFailsTheConnectAndTheNextConnectLogsOnToTheSecond() throws Exception {
        server = new DispatchServer(0, AppHost.LOGIN, AppHost.PASSWORD);
        server.setOutput(null);
        server.setSendLogonTrigger(false); // no logon: the wait screen stays
        server.start();
        String dead = AppHost.deadServer(), live = "127.0.0.1:" + server.getPort();
        host = new AppHost(dead + "," + live, AppHost.LOGIN, AppHost.PASSWORD).start();
        String connect = ResourceStore.getString((short) 205);
        // runUntil keeps trying the tap until the Connect text shows and is tapped, or 10 s pass.
        assertTrue(host.runUntil(() -> host.tap(connect), 10000));
        // The 40 s wait covers the failed attempt on the dead address before text 201 shows.
        assertTrue(host.showsText(ResourceStore.getString((short) 201), 40000));
        // The first attempt never reached the live server.
        assertFalse(server.isClientConnected());
        assertTrue(host.tap(ResourceStore.getString((short) 9007)));
        assertTrue(host.runUntil(() -> host.tap(connect), 10000));

        assertTrue(host.runUntil(server::isClientConnected, 10000));
        // The progress counted the attempt and went away when the socket was accepted; the wait screen shows.
        assertTrue(host.runUntil(() -> !progress().isShowing(), 10000));
        // Read after the dialog closed, the message still shows the count of 1 from the second
        // Connect.
        assertEquals("Подключаемся: 1", ((TextView) progress().findViewById(android.R.id.message)).getText().toString());
        assertTrue(host.showsText(ResourceStore.getString((short) 203), 10000));

        server.setSendLogonTrigger(true);
        server.push("trigger");
        assertTrue(host.runUntil(() -> {
            // Closes any hint covering the screen on each pass, so that the online screen's text
            // can be found.
            host.closeHint();
            return host.texts().contains("Go online");
        }, 30000));
        // No packet of type 40 reached the server during the whole run.
        assertTrue(server.received().stream().noneMatch(p -> p.type == 40));
    }

    /** The last progress dialog the app showed. */
    private static Dialog progress() {
        // getShownDialogs keeps every dialog shown so far, so the last ProgressDialog is taken;
        // get throws if none was ever shown.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
    }
}
