/*
 * Checks that losing the current server leads to a logon on the next one in the list. The first
 * DispatchServer is stopped once the app is online, and the test waits up to 60 s for a type 40
 * packet at the second. The short idle timeout on the first server keeps detection within that
 * wait.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.DispatchServer;

/** A4: the server the app is on dies; its failed reconnect does not end the failover to the next one. */
@RunWith(RobolectricTestRunner.class)
public class DeadServerFailoverTest {

    private DispatchServer first;
    private DispatchServer second;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        first.stop();
        second.stop();
    }

    @Test
    public void theAppMovesOnToTheNextServer() throws Exception {
        first = new DispatchServer(0, AppHost.LOGIN, AppHost.PASSWORD);
        first.setOutput(null);
        first.setIdleTimeoutS(4); // the app finds the dead link soon
        first.start();
        second = AppHost.server();
        host = new AppHost("127.0.0.1:" + first.getPort() + ",127.0.0.1:" + second.getPort(), AppHost.LOGIN, AppHost.PASSWORD);
        assertTrue(host.online());

        first.stop();
        // The 60 s covers the idle timeout, the failed reconnect to the stopped server and the
        // move to the second.
        assertTrue(host.runUntil(() -> second.received().stream().anyMatch(p -> p.type == 40), 60000));
    }
}
