/*
 * Follows a first start with no resource table. The service goes to the foreground with
 * notification 7770, and the settings page without resources offers Connect. Connect brings a
 * logon with version 0, the table, a second logon with RESOURCE_VERSION, the type 5 packet and the
 * main menu. The test ends by sending the service a start without the activity's extras, then
 * checks that it stops itself and that its monitoring thread ends on destroy.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.app.views.Options_NoResources;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void firstStartConnectsFetchesTheTableLogsOnAndShowsTheMainMenu() throws Exception {
        server = AppHost.server();
        host = new AppHost(server).start();
        // The service runs in the foreground; its notification is posted.
        assertEquals(7770, shadowOf(host.service).getLastForegroundNotificationId());
        Notification posted = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7770);
        // The flag marks the posted notification as the foreground service's.
        assertTrue((posted.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        // No resource table yet: the settings page opens with its Connect row under the list.
        String connect = ResourceStore.getString((short) 205);
        assertTrue(host.showsText(connect, 10000));
        assertTrue(host.top() instanceof Options_NoResources);
        assertTrue(host.tap(connect));

        DispatchServer.Packet logon = host.awaitPacket(server, 0, 10000);
        assertEquals(AppHost.LOGIN, logon.str(0));
        assertEquals(AppHost.PASSWORD, logon.str(1));
        // Version 0 because no table is saved yet.
        assertEquals(0, logon.i32(9));
        // The table arrives, is saved, and the app logs on again with its version.
        assertEquals(DispatchServer.RESOURCE_VERSION, host.awaitPacket(server, 0, 10000).i32(9));
        assertNotNull(server.awaitPacket(5, 10000));
        assertTrue(host.showsText("Go online", 10000));
        assertTrue(host.texts().contains("Main menu"));

        // A start without the activity's extras stops the service; destroyed, it leaves no monitor running.
        Thread monitor = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Контроллер мониторинга терминала")).findFirst().get();
        // A bare intent to TaxiDriverService, with flags 0 and start id 2.
        host.service.onStartCommand(new Intent(host.app, TaxiDriverService.class), 0, 2);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        host.service.onDestroy();
        // Waits up to 5 s for the thread to end after onDestroy.
        monitor.join(5000);
        assertFalse(monitor.isAlive());
    }
}
