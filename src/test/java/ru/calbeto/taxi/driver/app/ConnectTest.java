package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/**
 * Connect: the first address of the server list, the progress and the wait screen; failover turns the
 * list, and the first start then logs on to the second server as to a first one that answers.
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
    public void aDeadFirstServerTurnsTheListAndTheSecondIsConnected() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        server = new DispatchServer(0, AppHost.LOGIN, AppHost.PASSWORD);
        server.setOutput(null);
        server.setSendLogonTrigger(false); // no logon: the wait screen stays
        server.start();
        String dead = "127.0.0.1:" + closed, live = "127.0.0.1:" + server.getPort();
        host = new AppHost(dead + "," + live, AppHost.LOGIN, AppHost.PASSWORD).start();
        assertTrue(host.runUntil(() -> host.tap(ResourceStore.getString((short) 205)), 10000));

        assertTrue(host.runUntil(server::isClientConnected, 10000));
        String key = host.app.getString(R.string.option_key__server_addr);
        assertEquals(live + "," + dead, PreferenceManager.getDefaultSharedPreferences(host.app).getString(key, ""));
        // The progress counted both attempts and went away when the socket was accepted; the wait screen shows.
        assertTrue(host.runUntil(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()), 10000));
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals("Подключаемся: 2", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
        assertTrue(host.showsText(ResourceStore.getString((short) 203), 10000));

        server.setSendLogonTrigger(true);
        server.push("trigger");
        assertTrue(host.runUntil(() -> {
            host.closeHint();
            return host.texts().contains("Go online");
        }, 30000));
        assertTrue(server.received().stream().noneMatch(p -> p.type == 40));
    }
}
