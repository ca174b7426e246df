/*
 * Runs an order with GPS off up to the pickup and pushes an arrival time eight minutes back, so
 * the free waiting has run out. It then checks the waiting cost at boarding, the message to the
 * client, the paid-stop counter with its rate, and the final fare after a dispatcher change.
 */
package ru.calbeto.taxi.driver.app.order;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** C2: the arrival time starts the waiting counters, boarding shows the waiting cost, extra time and the client messages. */
@RunWith(RobolectricTestRunner.class)
public class OrderWaitingTest {
    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void paidWaitingIsChargedAtBoardingAndExtraTimeIsCounted() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());
        OrderHost.gps(host, false); // no GPS: the plain wait list instead of the meter
        server.push("order");
        assertTrue(OrderHost.tap(host, "Left for the client"));
        assertTrue(OrderHost.tap(host, "At the pickup"));
        // The client was to come out 8 minutes ago: 5 free minutes, then paid waiting.
        server.push("arrival -8");
        assertTrue(host.showsText("Free waiting", 10000));
        assertTrue(OrderHost.tap(host, "Client on board"));
        // 8 minutes and some seconds: 5 free, 4 begun paid minutes at 5 each.
        assertTrue(host.showsText("Waiting cost - 20 rub", 10000));
        // Closes the waiting-cost notice through the paced tap.
        assertTrue(OrderHost.tap(host, ResourceStore.getStringByCode(7)));

        assertTrue(OrderHost.tap(host, "Tell the client: here"));
        // awaitCommand skips the 30 and returns the 8.
        assertNotNull(OrderHost.awaitCommand(server, 8)); // after 30, which the wait screen sends
        assertTrue(host.showsText("Sent", 10000));

        // Extra time (33): its counter, priced by the order's extra-rate table.
        assertTrue(OrderHost.tap(host, "Paid stop"));
        // The rate line from the extra-time table: 2 per minute.
        assertTrue(host.showsText("2 rub / 1 min", 10000));
        assertTrue(OrderHost.closeUntil(host, "Finish the trip"));
        // The dispatcher sets the start price to 20 and the add-on to 80: the fare is the waiting 20, a begun
        // minute of extra time 2 and the add-on.
        server.push("change 20/80");
        assertTrue(OrderHost.closeUntil(host, "Changed by the dispatcher")); // after the fare-change hint
        assertTrue(OrderHost.tap(host, "Finish the trip"));
        // 20 for waiting + 2 for extra time + 80 add-on = 102.
        assertTrue(host.showsText("102", 10000));
    }
}
