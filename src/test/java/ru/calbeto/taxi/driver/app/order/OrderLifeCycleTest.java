/*
 * Runs an assigned order with GPS on through every driver stage against the stub server. Each
 * journal packet (type 50) is checked for its stage, its order id, and the coordinates or price it
 * carries. The test also checks the onorder broadcasts the app sends and that the journal empties
 * once stage 7 is acknowledged. stage and journal tie a button tap to the packet that delivers it.
 */
package ru.calbeto.taxi.driver.app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/** C1, C3, C6, C7: an order from assignment through its stages and the meter to the fare, the journal and the menu. */
@RunWith(RobolectricTestRunner.class)
public class OrderLifeCycleTest {
    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    /**
     * The extras of every broadcast with action onorder so far, in the order sent and with
     * duplicates kept.
     */
    private List<String> orderBroadcasts() {
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "onorder".equals(i.getAction()))
                .map(i -> i.getStringExtra("extra")).collect(Collectors.toList());
    }

    private void tap(String button) {
        // The failure message lists the screen's texts, to show what was there instead of the
        // button.
        assertTrue(button + " in " + host.texts(), OrderHost.tap(host, button));
    }

    /** The stages a journal packet carries go in ascending order, one f0 each. */
    static int lastStage(DispatchServer.Packet journal) {
        // Field 0 repeats once per stage, so its last entry is the highest stage the packet
        // carries.
        return journal.fields(0).get(journal.fields(0).size() - 1).u8();
    }

    /**
     * Taps the button of a stage and returns the journal packet that delivers it (a stage not yet
     * acknowledged may go out again first).
     */
    private DispatchServer.Packet stage(String button, int stage) throws InterruptedException {
        tap(button);
        return journal(stage);
    }

    private DispatchServer.Packet journal(int stage) throws InterruptedException {
        DispatchServer.Packet journal;
        do {
            // Earlier stages that are not yet acknowledged may arrive again first; those packets
            // are skipped until one reaches the stage.
            journal = server.awaitPacket(50, 10000);
        } while (lastStage(journal) < stage);
        // A packet that goes past the stage fails here, and so does one for another order.
        assertEquals(stage, lastStage(journal));
        assertEquals(server.getLastOrderId(), journal.str(2));
        return journal;
    }

    @Test
    public void assignedOrderRunsThroughItsStagesToTheFareAndTheMenu() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        OrderHost.gps(host);
        assertTrue(host.online());
        // A fix at 0 km/h gives the app a position before the order arrives; the pickup stage
        // later reports it.
        OrderHost.fix(host, 55.75, 37.61, 0);

        server.push("order");
        assertTrue(host.showsText("Left for the client", 10000));
        assertEquals("took", orderBroadcasts().get(0));
        tap("Running late");
        // Running late goes out as a type 58 command with code 252.
        assertEquals(252, server.awaitPacket(58, 10000).u8(0));
        server.push("reply The dispatcher knows"); // the answer that ends the command's wait screen

        stage("Left for the client", 2);
        assertTrue(host.app.getFileStreamPath("order").exists()); // the journal keeps the stage until it is acknowledged
        DispatchServer.Packet atPlace = stage("At the pickup", 3);
        // Fields 254 and 253 carry the latitude and longitude of the last fix, 55.75 and 37.61.
        assertEquals(55.75, atPlace.f64(254), 1e-6);
        assertEquals(37.61, atPlace.f64(253), 1e-6);
        stage("Client on board", 4);
        server.push("step 6"); // the dispatcher finishes the meter (73): the fare screen
        assertTrue(host.showsText("Cash", 10000));
        // The fare screen's stage 6 goes out with the completion (7) at the latest.
        DispatchServer.Packet done = stage("Paid", 7);
        // Stage 6 is searched for in every journal packet received, because it may have gone out
        // alone or together with 7.
        assertTrue(server.received().stream().anyMatch(p -> p.type == 50 && p.fields(0).stream().anyMatch(f -> f.u8() == 6)));
        // The completion packet carries the fare, 150, in field 4.
        assertEquals(150.0, done.f64(4), 1e-9);
        // The stand-in acknowledges stage 7 (type 70): nothing is left to deliver.
        assertTrue(host.runUntil(() -> OrderJournal.getInstance().getStage() == 0, 10000));

        server.push("menu");
        assertTrue(host.showsText("Go online", 10000));
        // distinct keeps first appearances, so this checks the order of the states, not how often
        // each one was sent.
        assertEquals(List.of("took", "has_left", "waiting", "with_client", "complited", "closed"),
                orderBroadcasts().stream().distinct().collect(Collectors.toList()));
    }
}
