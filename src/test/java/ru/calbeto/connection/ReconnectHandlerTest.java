/*
 * Feeds errors to ReconnectHandler.onError and checks which Controller calls follow: finish must
 * be called for ProtocolException codes 1, 2 and 214 and for no other listed code, and an
 * IOException must trigger no client call at all.
 */
package ru.calbeto.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.ProtocolException;

public class ReconnectHandlerTest {

    @Test
    public void endsTheAppOnCodes1And2And214Only() {
        for (int code : new int[] {1, 2, 214, 0, 3, 213, 215, 218, 220, 222, 231}) {
            // A fresh list per code keeps one call from counting for the next code.
            List<String> calls = new ArrayList<>();
            handler(calls).onError(new ProtocolException("", code));
            assertEquals("code " + code, code == 1 || code == 2 || code == 214, calls.contains("finish"));
        }
        List<String> calls = new ArrayList<>();
        handler(calls).onError(new IOException());
        assertTrue(calls.isEmpty());
    }

    private static ReconnectHandler handler(List<String> calls) {
        Controller client = (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(),
                new Class<?>[] {Controller.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // The connection gets no parser; it only carries the recording client.
        return new ReconnectHandler(new SocketConnection(client, null, "test"));
    }
}
