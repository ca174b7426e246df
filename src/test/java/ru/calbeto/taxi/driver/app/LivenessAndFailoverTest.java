/*
 * Takes one link through its life. Pings are echoed, a request is left unanswered, and stopped
 * pings let the idle timeout drop the link. The app reconnects to the same server, the link drops
 * again with a request pending, and the app then logs on to the second server. The sounds counter,
 * fed by Robolectric's MediaPlayer create listener, shows that a signal played. The connection
 * number keeps counts from one socket apart from another.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/**
 * A4: pings and keep-alive bytes, the request timeout, the idle timeout with its "connection lost"
 * hint and signal, the reconnect to the same server and then the move to the next one in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class LivenessAndFailoverTest {

    private DispatchServer first;
    private DispatchServer second;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        first.stop();
        second.stop();
    }

    /**
     * Counts type 4095 packets on one connection; the same filter serves both the sent and
     * received lists.
     */
    private static long pings(List<DispatchServer.Packet> packets, int connection) {
        return packets.stream().filter(p -> p.type == 4095 && p.connection == connection).count();
    }

    /**
     * Waits until the server has logged any packet of the given type.
     */
    private boolean received(DispatchServer server, int type, long timeoutMs) {
        return host.runUntil(() -> server.received().stream().anyMatch(p -> p.type == type), timeoutMs);
    }

    @Test
    public void pingsKeepTheLinkAnIdleLinkIsDroppedAndTheAppReconnectsThenMovesOn() throws Exception {
        first = new DispatchServer(0, AppHost.LOGIN, AppHost.PASSWORD);
        first.setOutput(null);
        first.setPingIntervalMs(500);
        first.setIdleTimeoutS(4);
        first.start();
        second = AppHost.server();
        host = new AppHost("127.0.0.1:" + first.getPort() + ",127.0.0.1:" + second.getPort(), AppHost.LOGIN, AppHost.PASSWORD);
        AtomicInteger sounds = new AtomicInteger();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
        assertTrue(host.online());

        // Every ping is echoed, also after a lone 0x01 byte.
        List<DispatchServer.Packet> before = first.received();
        // The connection of the last received packet is the current socket after logon.
        int connection = before.get(before.size() - 1).connection;
        first.push("pings off");
        // With the server's pings off, waits until the app has echoed at least as many pings as
        // were sent, so no echo is still in flight.
        assertTrue(host.runUntil(() -> pings(first.received(), connection) >= pings(first.sent(), connection), 5000));
        long echoes = pings(first.received(), connection);
        first.push("keepalive");
        first.push("ping");
        // One more echo than before proves that the ping sent after the lone byte was answered.
        assertTrue(host.runUntil(() -> pings(first.received(), connection) > echoes, 5000));
        first.push("pings on");

        // A request without an answer for 30 s: "server not responding".
        assertTrue(host.runUntil(() -> host.tap("Balance"), 5000));
        assertTrue(host.showsText(ResourceStore.getString((short) 201), 40000));
        assertTrue(host.tap(ResourceStore.getString((short) 9007)));

        // No pings: the idle timeout drops the link, and the next check reconnects to the same server.
        ScreenStack menu = host.service.getState();
        // Cleared so the wait for type 40 sees only the reconnect's packet.
        first.clearReceived();
        first.push("pings off");
        assertTrue(received(first, 40, 30000));
        // A request pending when the link drops again: the "connection lost" hint and signal.
        assertTrue(host.runUntil(() -> host.service.getState() != menu
                && host.service.getState().getRoot().getController() != null && host.tap("Balance"), 10000));
        // Reset just before the drop, so only a signal for the lost link counts.
        sounds.set(0);
        assertTrue(host.showsText("Связь потеряна", 20000));
        assertTrue(sounds.get() > 0);
        // Still idle at the next check: the next server in the list.
        assertTrue(received(second, 40, 30000));
        // Type 5 must also reach the second server, within its own 10 s wait.
        assertTrue(received(second, 5, 10000));
    }
}
