/*
 * Builds a SocketConnectionOpener and reads its private host and port fields by reflection, so
 * only the constructor's address split is exercised and no other opener method is called.
 */
package ru.calbeto.connection;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** The socket opener splits host[:port]; without a port it uses 25000. */
public class SocketConnectionOpenerTest {

    private static String target(String address) throws Exception {
        SocketConnectionOpener opener = new SocketConnectionOpener(null, null, address, 1);
        Field host = SocketConnectionOpener.class.getDeclaredField("host");
        Field port = SocketConnectionOpener.class.getDeclaredField("port");
        host.setAccessible(true);
        port.setAccessible(true);
        return host.get(opener) + " " + port.get(opener);
    }

    @Test
    public void addressesSplitIntoHostAndPortWith25000ByDefault() throws Exception {
        assertEquals("127.0.0.1 25000", target("127.0.0.1"));
        // A trailing colon with no digits also falls back to 25000.
        assertEquals("127.0.0.1 25000", target("127.0.0.1:"));
        assertEquals("127.0.0.1 26001", target("127.0.0.1:26001"));
    }
}
