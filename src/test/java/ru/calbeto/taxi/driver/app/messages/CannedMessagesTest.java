/*
 * Walks the canned-message screen from end to end with Enter-to-send switched on. The driver opens
 * the list, taps send with an empty text and gets a warning, then picks an item and sends it with
 * the keyboard's send action. The stub server's received packets show what went out and when.
 */
package ru.calbeto.taxi.driver.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** E1: command 37 loads the canned messages (61/62), refuses an empty text, sends the chosen one as 63 on Enter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CannedMessagesTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void command37LoadsTheListRefusesEmptyTextAndSendsTheChosenOneOnEnter() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        // commit writes the preference synchronously, so the screen already finds send-on-Enter
        // set when it reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("send_standart_message_on_enter", true).commit();
        assertTrue(host.online());
        assertTrue(host.tap("Send a message"));
        assertTrue(host.showsText("I have arrived", 10000));

        // Empty: a warning, nothing sent, the screen stays.
        assertTrue(host.tap(ResourceStore.getString((short) 197)));
        assertTrue(host.showsText(ResourceStore.getString((short) 309), 10000));
        // runUntil returning false after three seconds shows that no type 63 packet arrived at the
        // server.
        assertFalse(host.runUntil(() -> has(63), 3000));

        // The list item may not be tappable yet, so the tap is retried until it succeeds.
        assertTrue(host.runUntil(() -> host.tap("I have arrived"), 10000));
        EditText input = host.top().findViewById(R.id.id_sm_message);
        assertEquals("I have arrived", input.getText().toString());
        // Fires the IME send action straight on the field, which is the path the preference
        // enables.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(host.runUntil(() -> has(63), 10000));
        // The packet has already arrived, so a one-second wait is enough; its first string field
        // carries the chosen text.
        assertEquals("I have arrived", server.awaitPacket(63, 1000).str(0));
        assertTrue(host.showsText(ResourceStore.getString((short) 294), 10000));
    }

    /**
     * Scans every packet the stub has received so far without waiting; callers poll it through
     * runUntil.
     */
    private boolean has(int type) {
        return server.received().stream().anyMatch(p -> p.type == type);
    }
}
