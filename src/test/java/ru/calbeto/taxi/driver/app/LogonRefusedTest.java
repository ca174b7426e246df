/*
 * Checks a refused logon and an empty password. After a first logon loads the texts, the server
 * disconnects the app and a wrong password is stored. Connect is retried until a type 0 packet
 * goes out carrying that password. With an empty password stored, Connect must open the socket but
 * send no type 0 or 40 packet and only show its message. closes then presses Back, or later Close,
 * until text 137 shows.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/**
 * Logon refused: a wrong password gets type 19, its error text and a disconnect; an empty one is never
 * sent, and Back or Close takes the driver from its message back to the disconnected list.
 */
@RunWith(RobolectricTestRunner.class)
public class LogonRefusedTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    private void storePassword(String password) {
        // commit writes before returning, so the next Connect reads the new password.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(host.app.getString(R.string.option_key__password), password).commit();
    }

    @Test
    public void aRefusalShowsItsTextAndDisconnectsAnEmptyPasswordIsNotSent() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online()); // the table with the texts
        assertTrue(server.push("disconnect"));
        String connect = ResourceStore.getString((short) 137);
        assertTrue(host.showsText(connect, 10000));

        storePassword("wrong");
        // Cleared so the wait below sees only packets from this Connect.
        server.clearReceived();
        // Connect, and again after 3 s if nothing went out, as the driver would.
        long[] tapped = {0};
        assertTrue(host.runUntil(() -> {
            if (System.currentTimeMillis() - tapped[0] > 3000 && host.tap(connect)) {
                tapped[0] = System.currentTimeMillis();
            }
            return server.received().stream().anyMatch(p -> p.type == 0);
        }, 20000));
        // The string at index 1 of the type 0 packet is the password that was sent.
        assertEquals("wrong", server.awaitPacket(0, 0).str(1));
        assertTrue(host.showsText(ResourceStore.getString((short) 179), 10000));
        assertTrue(host.runUntil(() -> !host.service.isOnline(), 10000));

        // An empty password: the logon is not built, its message shows and nothing goes out.
        assertTrue(host.tap(ResourceStore.getString((short) 9007)));
        storePassword("");
        server.clearReceived();
        assertTrue(host.runUntil(() -> host.tap(connect), 10000));
        assertTrue(host.showsText("Не задан логин или пароль", 10000));
        // The socket was opened even though nothing went out on it.
        assertTrue(server.isClientConnected());
        assertTrue(server.received().stream().noneMatch(p -> p.type == 0 || p.type == 40));

        server.setSendLogonTrigger(false);
        assertTrue(closes(() -> host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        server.push("trigger");
        assertTrue(host.showsText("Не задан логин или пароль", 10000));
        assertTrue(closes(() -> host.tap(ResourceStore.getString((short) 9007))));
    }

    /** Presses, and again after 3 s while the message still shows, until the disconnected list shows. */
    private boolean closes(Runnable press) {
        // Starting at 0, the first press comes as soon as the message shows; the 3 s gap keeps
        // presses from repeating while the screen changes.
        long[] pressed = {0};
        return host.runUntil(() -> {
            // Presses only while the message shows, so a press never lands on the list screen.
            if (host.texts().contains("Не задан логин или пароль") && System.currentTimeMillis() - pressed[0] > 3000) {
                press.run();
                pressed[0] = System.currentTimeMillis();
            }
            return host.texts().contains(ResourceStore.getString((short) 137));
        }, 15000);
    }
}
