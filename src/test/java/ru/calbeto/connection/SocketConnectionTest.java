/*
 * Tests SocketConnection's failure reporting. handleError maps open failures to ProtocolException
 * codes and passes them to the static errorListener, while connect throws codes 1 and 2 at once
 * for unusable addresses and reports a failed connection to a port with nothing listening later.
 * setUp installs the listener and tearDown clears it, since the static field would otherwise carry
 * into other tests.
 */
package ru.calbeto.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.ProtocolException;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

    /**
     * The test polls this list while the connection may add to it from another thread.
     */
    private final List<Throwable> reported = new CopyOnWriteArrayList<>();
    private SocketConnection connection;

    @Before
    public void setUp() {
        Controller client = (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(),
                new Class<?>[] {Controller.class}, (proxy, method, args) -> null);
        connection = new SocketConnection(client, null, "test");
        SocketConnection.errorListener = reported::add;
    }

    @After
    public void tearDown() {
        SocketConnection.errorListener = null;
    }

    @Test
    public void openFailuresReachTheListenerAsCodesOtherErrorsUnchanged() {
        IllegalStateException other = new IllegalStateException();
        // 0 is the stamp of a connection that was never started; 1 stands for a stale attempt
        connection.handleError(new IllegalArgumentException(), 0L);
        connection.handleError(new IOException(), 0L);
        connection.handleError(new SecurityException(), 0L);
        connection.handleError(other, 0L);
        connection.handleError(new IOException(), 1L);
        // Four, not five: the error stamped 1 is dropped.
        assertEquals(4, reported.size());
        // IllegalArgumentException gives 222, IOException 220, SecurityException 218, and any
        // other exception is passed on as the same object.
        assertEquals(222, ((ProtocolException) reported.get(0)).getCode());
        assertEquals(220, ((ProtocolException) reported.get(1)).getCode());
        assertEquals(218, ((ProtocolException) reported.get(2)).getCode());
        assertSame(other, reported.get(3));
    }

    @Test
    public void emptyAddressIsCode1HostWithoutDotCode2() throws Exception {
        assertEquals(1, codeOfConnect(""));
        assertEquals(1, codeOfConnect(null));
        // Without a dot the host gets 2 even when a port is given.
        assertEquals(2, codeOfConnect("localhost"));
        assertEquals(2, codeOfConnect("localhost:25000"));

        // Opening and closing a socket yields a port with nothing listening on it.
        ServerSocket probe = new ServerSocket(0);
        int closedPort = probe.getLocalPort();
        probe.close();
        // a dotted address passes; its failure arrives through the listener, not thrown
        connection.connect("127.0.0.1:" + closedPort, false, reported::add);
        long start = System.currentTimeMillis();
        while (reported.isEmpty() && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(20);
        }
        // Both the callback and errorListener append to reported, yet exactly one entry must
        // arrive.
        assertEquals(1, reported.size());
        // the opener's wrapped connect failure is an I/O error: code 220
        assertEquals(220, ((ProtocolException) reported.get(0)).getCode());
    }

    private int codeOfConnect(String address) {
        try {
            connection.connect(address, false, reported::add);
            fail(address);
        } catch (ProtocolException e) {
            return e.getCode();
        }
        return -1;
    }
}
