/*
 * Asks the running service to call a number later, then polls the shadow application's started
 * activities until an ACTION_CALL intent turns up. It then checks the delay, the tel: URI and the
 * flags; the stub dispatch server only has to be running for the host to start.
 */
package ru.calbeto.taxi.driver.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/** E3: asked to call a number, the service dials it itself (ACTION_CALL) two seconds later. */
@RunWith(RobolectricTestRunner.class)
public class CallPhoneTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void theServiceDialsTheNumberAfterTwoSeconds() throws Exception {
        server = AppHost.server();
        host = new AppHost(server).start();
        long asked = System.currentTimeMillis();
        host.service.callPhoneLater("+79001234567");
        // The host's runUntil hands only the app's own activities on, so the call is looked for here.
        Intent call = null;
        // The loop runs for up to ten seconds; each pass runs the main looper's pending work and
        // takes one started intent, other intents are dropped and retried at once, and an empty
        // queue waits 20 ms.
        while (call == null && System.currentTimeMillis() - asked < 10000) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(host.app).getNextStartedActivity();
            if (started != null && Intent.ACTION_CALL.equals(started.getAction())) {
                call = started;
            } else if (started == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull(call);
        // The time is measured from before the request, so two seconds is a lower bound the
        // delayed dial must reach.
        assertTrue(System.currentTimeMillis() - asked >= 2000);
        assertEquals("tel:+79001234567", call.getDataString());
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, so the intent
        // must carry it.
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
