/*
 * Runs a real SocketConnection against a ServerSocket on the loopback address, writing raw bytes
 * from the server end and judging the result through pollPacket, isDisconnected and the reader
 * thread. A Controller proxy stands in for the client. The last test calls PacketParser directly:
 * a 4-byte input gives 231, a first byte of 0x55 instead of 0x2A gives 233, and a third byte of 6
 * for 5 bytes gives 232.
 */
package ru.calbeto.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.Packet;
import ru.calbeto.connection.packet.PacketParser;
import ru.calbeto.connection.packet.ProtocolException;
import ru.calbeto.connection.packet.SimplePacket;

/** The socket reader's framing: keep-alive bytes, a bad marker (231), the parser's 231-233, end of stream and stop. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    /**
     * Polls every 20 ms for up to 5 s and returns false on timeout, so a failure shows as a failed
     * assertion instead of a hang.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private static SocketConnection liveConnection() {
        // Created once per connection, so every getDataLock call returns the same monitor.
        Object lock = new Object();
        // A live link (isEmpty true) whose client does nothing else.
        Controller client = (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(),
                new Class<?>[] {Controller.class}, (proxy, method, args) ->
                        method.getName().equals("isEmpty") ? Boolean.TRUE : method.getName().equals("getDataLock") ? lock : null);
        return new SocketConnection(client, new PacketParser(), "test");
    }

    @Test
    public void keepAliveBytesAreSkippedABadMarkerDropsTheLink() throws Exception {
        SocketConnection connection = liveConnection();
        // Port 0 lets the system pick a free port; the backlog is 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            connection.connect("127.0.0.1:" + server.getLocalPort(), false, error -> { });
            try (Socket socket = server.accept()) {
                OutputStream out = socket.getOutputStream();
                // Two keep-alive bytes of 1 come ahead of the packet and must be skipped.
                out.write(1);
                out.write(1);
                out.write(new SimplePacket(4095).encode());
                out.flush();
                Packet[] got = new Packet[1];
                // The lambda stores what it polls, so the packet can be checked after waiting.
                assertTrue(waitFor(() -> (got[0] = connection.pollPacket()) != null));
                assertEquals(4095, got[0].getType());
                assertFalse(connection.isDisconnected()); // false: a socket is attached

                // Five bytes with 0x55 where the parser takes 0x2A, the same bytes that give code
                // 233 in the parser test.
                out.write(new byte[] {0x55, 0, 5, 0x0F, (byte) 0xFF});
                out.flush();
                assertTrue(waitFor(connection::isDisconnected));
            }
        } finally {
            connection.stop();
        }
    }

    /** Connects to the server and returns its end once the reader has read a ping from it. */
    private static Socket attached(SocketConnection connection, ServerSocket server) throws Exception {
        connection.connect("127.0.0.1:" + server.getLocalPort(), false, error -> { });
        Socket socket = server.accept();
        // Waiting for this ping to come out of pollPacket makes sure the reader is running before
        // the caller acts.
        socket.getOutputStream().write(new SimplePacket(4095).encode());
        assertTrue(waitFor(() -> connection.pollPacket() != null));
        return socket;
    }

    @Test
    public void theServerClosingAnIdleLinkDropsIt() throws Exception {
        SocketConnection connection = liveConnection();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Closing the server end at once gives the reader end of stream.
            attached(connection, server).close();
            assertTrue(waitFor(connection::isDisconnected));
        } finally {
            connection.stop();
        }
    }

    @Test
    public void stopEndsTheReaderOfAnIdleLink() throws Exception {
        SocketConnection connection = liveConnection();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket socket = attached(connection, server)) {
            // Taken before stop so the thread can be joined afterwards.
            Thread reader = ReflectionHelpers.getField(connection, "ioThread");
            connection.stop();
            reader.join(5000);
            assertFalse(reader.isAlive());
        } finally {
            // Stop runs a second time here, so stopping an already stopped connection must not
            // throw.
            connection.stop();
        }
    }

    @Test
    public void theParserReportsShortBadMarkerAndWrongLength() {
        assertEquals(231, codeOf(new byte[] {0x2A, 0, 5, 0x0F}));
        assertEquals(233, codeOf(new byte[] {0x55, 0, 5, 0x0F, (byte) 0xFF}));
        assertEquals(232, codeOf(new byte[] {0x2A, 0, 6, 0x0F, (byte) 0xFF}));
        // The same five bytes with 0x2A first and 5 as the third byte parse into a packet.
        assertNotNull(new PacketParser().parse(new byte[] {0x2A, 0, 5, 0x0F, (byte) 0xFF}));
    }

    private static int codeOf(byte[] raw) {
        try {
            new PacketParser().parse(raw);
            fail();
        } catch (ProtocolException e) {
            return e.getCode();
        }
        // Only satisfies the compiler: fail throws an AssertionError, which the catch does not
        // take.
        return -1;
    }
}
