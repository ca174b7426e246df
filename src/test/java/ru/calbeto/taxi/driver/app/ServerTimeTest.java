/*
 * Pushes a one-hour clock offset and checks that getAdjustedTime runs an hour ahead of
 * System.currentTimeMillis, to within a second. It then opens an order and moves it to stage 2.
 * The stage time decoded from the type 50 packet must match the moment of the push plus the hour.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.app.BaseApplication;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** M1: the server's time offset (type 3) moves the app's clock, and the order stage times with it. */
@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void theOffsetMovesTheAdjustedClockAndAStageTime() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());
        long hour = 3_600_000L;
        server.push("clock " + hour);
        assertTrue(host.runUntil(() -> Math.abs(BaseApplication.getInstance().getAdjustedTime()
                - System.currentTimeMillis() - hour) < 1000, 10000));

        server.push("order");
        assertTrue(host.showsText(ResourceStore.getString((short) 9013), 10000));
        // Cleared so that the type 50 packet found is the one stage 2 sends.
        server.clearReceived();
        long stepped = System.currentTimeMillis();
        server.push("step 2");
        assertTrue(host.runUntil(() -> server.received().stream().anyMatch(p -> p.type == 50), 40000));
        DispatchServer.Packet journal = server.awaitPacket(50, 0);
        assertNotNull(journal);
        // The stage time: seconds, minutes, hours, day, month, year - 2000 (OrderRequest).
        byte[] t = journal.field(1).data;
        Calendar stage = Calendar.getInstance();
        stage.clear();
        stage.set(2000 + t[5], t[4] - 1, t[3], t[2], t[1], t[0]);
        // The packet holds whole seconds, so the stage can read up to a second before stepped. For
        // example, pushed at 12:00:00.700, with the hour added and sent as 13:00:00, late is -700.
        // The upper bound leaves a minute for the stage to go out.
        long late = stage.getTimeInMillis() - stepped - hour;
        assertTrue("stage time " + late + " ms after the offset clock", late > -2000 && late < 60000);
    }
}
