/*
 * Checks two position rules under Robolectric. The first test feeds the same or a new position to
 * a ConnectionService and times when each report lands in pendingTasks for a pollInterval of 500
 * ms, holding queueLock throughout so queued reports stay in place to be counted. The second
 * records a GPS fix at clock 0 and moves BaseApplication's clock with resetClock to see when
 * fillCachedFix stops returning it.
 */
package ru.calbeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.location.GpsTracker;
import ru.calbeto.taxi.driver.app.TaxiDriverApplication;
import ru.calbeto.taxi.driver.app.TaxiDriverService;

/** The rules G1j rests on: how often positions are reported, and how long the last fix is used. */
@RunWith(RobolectricTestRunner.class)
public class PositionRulesTest {

    /** When the call that queued the last report began. */
    private long lastReport;

    /**
     * Feeds the position until the service queues a report; the ms since the call that queued the
     * report before. The caller holds the queue's lock, so what is queued stays there to be counted.
     */
    private long untilReported(ConnectionService service, double lat, double lon) throws InterruptedException {
        // The count before feeding; a report shows as the size moving past it.
        int queued = service.pendingTasks.size();
        long called;
        do {
            // Stamped before the call, so the wait is measured from call to call and leaves out
            // the 1 ms sleeps.
            called = System.currentTimeMillis();
            service.onPositionChanged(lat, lon, 0, 0, 0);
            Thread.sleep(1);
        } while (service.pendingTasks.size() == queued);
        // On the first use lastReport is still 0, so that wait is meaningless and the test drops
        // it.
        long waited = called - lastReport;
        lastReport = called;
        return waited;
    }

    @Test
    public void reportsComeAtTheIntervalGrowingBy1_2WhileTheCarStands() throws Exception {
        ConnectionService service = Robolectric.buildService(TaxiDriverService.class).get();
        TaxiDriverApplication app = (TaxiDriverApplication) BaseApplication.getInstance();
        synchronized (service.queueLock) {
            // Without an interval from the server nothing is reported.
            app.pollInterval = 0;
            service.onPositionChanged(55.75, 37.61, 0, 0, 0);
            assertEquals(0, service.pendingTasks.size());

            app.pollInterval = 500;
            // This first report only sets lastReport.
            untilReported(service, 55.75, 37.61);
            // Standing: 500 ms × 1.2, × 1.44, × 1.728.
            for (long interval : new long[]{600, 720, 864}) {
                long waited = untilReported(service, 55.75, 37.61);
                // With 600 expected, waits from 591 to 699 ms pass.
                assertTrue(interval + " ms expected, " + waited + " ms waited", waited > interval - 10 && waited < interval + 100);
            }
            // Moving again: back to the plain interval.
            long waited = untilReported(service, 55.76, 37.62);
            assertTrue(waited + " ms waited", waited > 490 && waited < 600);
        }
    }

    @Test
    public void theLastFixIsUsedFor90Seconds() {
        BaseApplication app = BaseApplication.getInstance();
        app.resetClock(0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        GpsTracker.getInstance(app).onLocationChanged(fix);

        Vector position = new Vector();
        // 89 s after the fix, just inside the 90 s limit; 91 000 below is just outside.
        app.resetClock(89_000);
        assertTrue(GpsTracker.fillCachedFix(position));
        // The vector is filled with latitude at index 0 and longitude at index 1.
        assertEquals(55.75, (Double) position.get(0), 1e-9);
        assertEquals(37.61, (Double) position.get(1), 1e-9);
        app.resetClock(91_000);
        assertFalse(GpsTracker.fillCachedFix(new Vector()));
    }
}
