/*
 * Drives the taximeter with GPS on against a stub server whose shortest trip is 60 seconds. The
 * app's clock is moved on through the server's clock push, and GPS fixes are fed in between. The
 * test checks the running sum on screen through distance, the fallback to time and a paid stop,
 * and finally the fare and its breakdown.
 */
package ru.calbeto.taxi.driver.app.order;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** D1: the meter counts distance from GPS positions, falls back to time, pauses, resumes and finishes. */
@RunWith(RobolectricTestRunner.class)
public class TaxiMeterTest {
    private DispatchServer server;
    private AppHost host;
    /**
     * The total offset pushed to the app so far; later adds to it, because each push carries the
     * whole offset from real time.
     */
    private long clock;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    /** The stand-in moves the app's clock on by ms (type 3), as its time sync would. */
    private void later(long ms) {
        clock += ms;
        long target = System.currentTimeMillis() + clock;
        server.push("clock " + clock);
        // Waits until the app's adjusted time reaches real time plus the offset, which shows the
        // push has been applied.
        assertTrue(host.runUntil(() -> BaseApplication.getInstance().getAdjustedTime() >= target, 5000));
    }

    @Test
    public void meterCountsDistanceThenTimeAndIdleAndHandsItsFiguresToTheFare() throws Exception {
        server = new DispatchServer(0, AppHost.LOGIN, AppHost.PASSWORD);
        server.setOutput(null);
        // A shortest trip of 60 seconds, so finishing right after boarding is refused.
        server.setMinTripS(60);
        server.start();
        host = new AppHost(server);
        OrderHost.gps(host);
        assertTrue(host.online());
        OrderHost.fix(host, 55.70, 37.60, 0);
        server.push("order");
        for (String button : new String[]{"Left for the client", "At the pickup", "Client on board"}) {
            assertTrue(button, OrderHost.tap(host, button));
        }
        // The meter starts on distance; finishing before the shortest trip is refused.
        assertTrue(OrderHost.tap(host, "Finish the trip"));
        assertTrue(host.showsText(ResourceStore.getString((short) 344), 10000));
        assertTrue(OrderHost.closeUntil(host, "Finish the trip"));

        // Three fixes 1 km apart at 72 km/h: the first sets the start, then 2 km at 20 per km.
        for (int km = 0; km < 3; km++) {
            later(3000);
            // One degree of latitude is about 111.195 km, so the fixes lie 1, 2 and 3 km north of
            // the start.
            OrderHost.fix(host, 55.70 + (km + 1) / 111.195, 37.60, 72);
        }
        // The three fixes span 2 km at 20 per km, which gives 40.0.
        assertTrue(host.showsText("40.0", 10000));
        // No fix for more than a minute: the meter falls back to time, 10 per minute begun.
        later(61_000);
        // 61 seconds without a fix passes the one-minute limit, and the time counter starts at
        // 0:00.
        assertTrue(host.showsText("0:00", 10000));
        later(9 * 60_000 + 30_000);
        // 9.5 more minutes count as 10 begun minutes at 10 = 100, plus the 40 already counted,
        // which gives 140.
        assertTrue(host.showsText("140.0", 10000));
        // Paid stop, 10 per minute begun, then the trip goes on.
        assertTrue(OrderHost.tap(host, "Paid stop"));
        later(30_000);
        // 30 seconds stopped is one begun minute at 10, so the sum becomes 150.
        assertTrue(host.showsText("150.0", 10000));
        assertTrue(OrderHost.tap(host, "Continue the trip"));
        assertTrue(OrderHost.tap(host, "Finish the trip"));
        // Finishing takes a further tap, on the button with caption code 190.
        assertTrue(OrderHost.tap(host, ResourceStore.getString((short) 190)));
        // The fare: the meter's 150 plus the order's add-on of 50; its breakdown: 2 km, 10 min, 1 min stopped.
        assertTrue(host.showsText("200", 10000));
        // containsAll finds each figure as a whole text among the screen's texts, in any order.
        assertTrue(host.texts().containsAll(List.of("2", "10", "1")));
    }
}
