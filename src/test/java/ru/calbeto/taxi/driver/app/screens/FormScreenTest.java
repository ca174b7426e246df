/*
 * Fills in a form the server pushes and checks what goes back. Each value opens from its label
 * into a dialog confirmed with string 193, and the submit from the chooser, confirmed the same
 * way, yields a type 59 packet. valueOf then finds each value by the id field that follows it.
 */
package ru.calbeto.taxi.driver.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.SeekBar;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** Type 6 opens a form; its values are edited by kind and the submit goes back as type 59. */
@RunWith(RobolectricTestRunner.class)
public class FormScreenTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void editedValuesGoBackWithTheForm() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());

        server.push("form");
        assertTrue(host.showsText("Passengers", 20000));
        String ok = ResourceStore.getString((short) 193);

        // A whole number is typed.
        assertTrue(host.tap("Passengers"));
        assertTrue(host.showsText(ok, 20000));
        // Only the first EditText in the dialog is set.
        Screens.find(host.screen(), EditText.class).setText("3");
        assertTrue(host.tap(ok));

        // The number range (4 in 2..8) is set on its seek bar, which counts from the minimum.
        assertTrue(host.showsText("Seats", 20000));
        assertTrue(host.tap("Seats"));
        assertTrue(host.showsText(ok, 20000));
        SeekBar bar = Screens.find(host.screen(), SeekBar.class);
        // The range 2..8 gives a bar from 0 to 6, and the value 4 sits at progress 4 − 2 = 2.
        assertEquals(6, bar.getMax());
        assertEquals(2, bar.getProgress());
        // Progress 5 means 2 + 5 = 7, which the form must then show.
        bar.setProgress(5);
        assertTrue(host.tap(ok));
        assertTrue(host.runUntil(() -> host.texts().contains("7"), 20000));

        // Submit (50) from the chooser sends each value with its id, and the form id.
        assertTrue(Screens.tap(host, R.id.id_cl_bottom_button_extra));
        assertTrue(host.showsText(ok, 20000));
        assertTrue(host.tap(ok));
        DispatchServer.Packet form = host.awaitPacket(server, 59, 20000);
        assertNotNull(form);
        // Field 4 holds the form id.
        assertEquals(501, form.i32(4));
        assertEquals(3, valueOf(form, 2).i32());
        assertEquals(7, valueOf(form, 6).i32());
        // Value 1 was never edited and still goes back as the form held it.
        assertEquals("no comment", valueOf(form, 1).str());
    }

    /** The value field sent just before the id field (100) of the value with this id. */
    private static DispatchServer.Field valueOf(DispatchServer.Packet form, int id) {
        List<DispatchServer.Field> fields = form.fields;
        // Starting at 1 keeps i − 1 a valid index; the first id field carrying this id wins.
        for (int i = 1; i < fields.size(); i++) {
            if (fields.get(i).id == 100 && fields.get(i).i32() == id) {
                return fields.get(i - 1);
            }
        }
        // Failing with the whole packet shows what was sent instead.
        throw new AssertionError("no value " + id + " in " + form);
    }
}
