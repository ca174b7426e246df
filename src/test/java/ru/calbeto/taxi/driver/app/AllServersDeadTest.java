/*
 * Gives the app two loopback ports with nothing listening and taps the connect text. The app must
 * give up with text 201 on screen after exactly one toast. The server list shown afterwards has
 * the two entries swapped.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.calbeto.taxi.driver.resource.ResourceStore;

/** Connect at the first start with every listed server dead: one try, "server not responding", the first screen. */
@RunWith(RobolectricTestRunner.class)
public class AllServersDeadTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void connectEndsWithTheFailureAndTheListTurnedByOne() throws Exception {
        // Each deadServer call binds and closes its own socket, so the two ports normally differ.
        String first = AppHost.deadServer(), second = AppHost.deadServer();
        host = new AppHost(first + "," + second, AppHost.LOGIN, AppHost.PASSWORD).start();
        // The toast count is read before the tap, so only toasts from this connect attempt are
        // counted.
        int toasts = ShadowToast.shownToastCount();
        assertTrue(host.runUntil(() -> host.tap(ResourceStore.getString((short) 205)), 10000));

        assertTrue(host.showsText(ResourceStore.getString((short) 201), 40000));
        assertEquals(1, ShadowToast.shownToastCount() - toasts);
        assertTrue(host.tap(ResourceStore.getString((short) 9007)));
        // After the failure the list starts with the second server and the first has moved to the
        // end.
        assertTrue(host.showsText(second + "," + first, 10000));
    }
}
