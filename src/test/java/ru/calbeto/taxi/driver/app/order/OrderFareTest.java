/*
 * Runs one long order scenario against the stub server with GPS off. It covers changes and steps
 * aimed at other orders, the order note, the limit check with a notice, a fare change with its
 * sound, catalogue surcharges, the receipt, a refused and an accepted manual price, and the
 * journal's completion. Two further orders follow through nextOrder. edit, enter and choose wrap
 * the form and list taps, and OrderHost paces order commands a second apart.
 */
package ru.calbeto.taxi.driver.app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** C3, C4, C5: the dispatcher's edits and steps, the note, the limits, and the fare screen's surcharges, receipt and price. */
@RunWith(RobolectricTestRunner.class)
public class OrderFareTest {
    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null if none is found.
     */
    private static EditText edit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the value into the form's field that shows the old one, then sends the form (OK). */
    private void enter(String old, String value) {
        String ok = ResourceStore.getString((short) 193);
        // Tapping the field that shows the old value opens its form; the tap is retried until that
        // value is on screen.
        assertTrue(host.runUntil(() -> host.tap(old), 10000));
        assertTrue(host.showsText(ok, 10000));
        // Fills the first EditText found on the current screen.
        edit(host.screen()).setText(value);
        // Two OKs are pressed: one at once on the form, then one through OrderHost.tap, which
        // first waits for a second to pass since the last order command.
        assertTrue(host.tap(ok));
        assertTrue(OrderHost.tap(host, ok));
    }

    private void choose(String command, String item) {
        // The command opens a list, either from its own button or through the screen's chooser;
        // the item is tapped once it shows.
        assertTrue(OrderHost.tap(host, command));
        assertTrue(host.runUntil(() -> host.tap(item), 10000));
    }

    /** The server's menu ends the order shown, and a new order comes. */
    private void nextOrder() {
        server.push("menu");
        assertTrue(host.showsText("Go online", 10000));
        server.push("order");
        assertTrue(host.showsText("Left for the client", 10000));
    }

    @Test
    public void dispatcherEditsTheOrderAndTheDriverSettlesTheFare() throws Exception {
        // Fetched before the app starts, so that new players created later, such as the
        // fare-change hint, show up as a larger size.
        List<ShadowMediaPlayer> players = AppHost.mediaPlayers();
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());
        OrderHost.gps(host, false);
        server.push("order");
        assertTrue(host.showsText("Left for the client", 10000));
        // The id the app must name when it answers a step aimed at another order.
        String id = server.getLastOrderId();

        // A change (13) and a step (73) for another order are reported back (39; 74: other order, ours, its state).
        server.push("change 150 B-9");
        assertTrue(server.awaitPacket(39, 10000).str(1).contains("(B-9)"));
        server.push("step 2 B-9");
        DispatchServer.Packet other = server.awaitPacket(74, 10000);
        // Field 0 is 2, string 1 is our order's id, and field 2 is its state 1, since no stage has
        // been tapped yet.
        assertEquals(2, other.u8(0));
        assertEquals(id, other.str(1));
        assertEquals(1, other.u8(2));

        assertTrue(OrderHost.tap(host, "Order note"));
        assertTrue(host.showsText("Test order: pickup in 10 minutes", 10000));
        // Closes the note and any notices until the order screen is back.
        assertTrue(OrderHost.closeUntil(host, "Left for the client"));

        // Limits on: the dispatcher's step to the fare (73, action 6) brings the limit check (81, then 20).
        server.push("change 150 limit");
        server.push("step 6");
        // The limit list's caption is kept, because the notice check and the later order look for
        // it again.
        String limits = ResourceStore.getString((short) 343);
        assertTrue(host.showsText(limits, 10000));
        assertNotNull(server.awaitPacket(81, 10000));
        assertNotNull(OrderHost.awaitCommand(server, 20));
        // A notice (80, command 3) is shown, then stays noted in the limit list.
        server.push("notice 3 Daily limit reached");
        assertTrue(host.showsText("Daily limit reached", 10000));
        // After the notice is closed, the limit list is on top again and still lists the notice
        // text.
        assertTrue(OrderHost.closeUntil(host, limits));
        assertTrue(host.showsText("Daily limit reached", 10000));
        // Limits off, start price 20, the add-on 80 instead of 50: the fare screen, the change hinted with a sound.
        int sounds = players.size();
        server.push("change 20/80");
        assertTrue(host.showsText(ResourceStore.getString((short) 129), 10000));
        assertTrue(players.size() > sounds);
        // Closes notices until the add-on 80 shows, which means the fare screen is on top.
        assertTrue(OrderHost.closeUntil(host, "80"));

        // Surcharges from the catalogue: Luggage 30; Extra km asks the km, 10 each; Luggage taken off again.
        choose("Add a surcharge", "Luggage");
        // The fare of 80 plus Luggage at 30 gives 110.
        assertTrue(host.showsText("110", 10000));
        choose("Add a surcharge", "Extra km");
        // The km form starts at 0, and 2 is typed in.
        enter("0", "2");
        // 2 km at 10 adds 20, so 110 + 20 = 130.
        assertTrue(host.showsText("130", 10000));
        choose("Remove a surcharge", "Luggage");
        // Taking Luggage off removes 30, so 130 - 30 = 100.
        assertTrue(host.showsText("100", 10000));
        assertTrue(OrderHost.tap(host, "Receipt"));
        // The receipt line carries the surcharge's name and its 20.
        assertTrue(host.showsText("(*)Extra km:  20rub", 10000));
        assertTrue(OrderHost.closeUntil(host, "Paid"));

        // A manual price below the order's maximum (20) is refused; 250 is taken and goes to the journal.
        assertTrue(OrderHost.tap(host, "Set the price"));
        // The price form shows the current 100; 10 is typed, which is below the order's floor of
        // 20.
        enter("100", "10");
        assertTrue(host.showsText("The price may not be below 20.0 rub", 10000));
        assertTrue(OrderHost.closeUntil(host, "Paid"));
        assertTrue(OrderHost.tap(host, "Set the price"));
        enter("100", "250");
        assertTrue(host.showsText("250", 10000));
        assertTrue(OrderHost.tap(host, "Paid"));
        DispatchServer.Packet journal;
        // Journal packets may repeat earlier stages, so reading goes on until one ends at stage 7
        // or later; that packet carries the price in field 4.
        do {
            journal = server.awaitPacket(50, 10000);
        } while (OrderLifeCycleTest.lastStage(journal) < 7);
        assertEquals(250.0, journal.f64(4), 1e-9);

        // An order ends at its limit check; the next one takes a change on its first screen.
        nextOrder();
        server.push("change 150 limit");
        server.push("step 6");
        assertTrue(host.showsText(limits, 10000));
        // The order held at its limit list is ended by nextOrder's menu, and a fresh order
        // follows.
        nextOrder();
        // It rebuilds the order's screen (shown once a status is gone), and the fare step does not follow.
        server.push("change 100");
        server.push("status Noted");
        // The pushed status text shows first; after it, the order screen with Finish the trip is
        // expected rather than the fare screen.
        assertTrue(host.showsText("Noted", 10000));
        assertTrue(host.showsText("Finish the trip", 10000));
    }
}
