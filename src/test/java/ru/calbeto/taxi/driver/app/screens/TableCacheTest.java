/*
 * Runs the app against a DispatchServer on a free port. A list whose buttons come from table 30
 * makes the app ask for that table (16), and the server's 17 fills it. The test then checks the
 * saved tables file, the command a button sends, and that a second list needs no request.
 */
package ru.calbeto.taxi.driver.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.app.data.TableCache;
import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/** A screen's command table is asked for (16) on a miss, filled by type 17, saved in the private file tables. */
@RunWith(RobolectricTestRunner.class)
public class TableCacheTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void aMissAsksTheTableWhichIsSavedAndUsedNextTime() throws Exception {
        // Built by hand rather than with AppHost.server() so code 25 can be set before start; the
        // parameters sent at logon carry it.
        server = new DispatchServer(0, AppHost.LOGIN, AppHost.PASSWORD);
        server.setOutput(null);
        // The table's Last operations: one command is left, so the reply hides the chooser button.
        server.setBlockedCodes(25);
        server.start();
        host = new AppHost(server);
        assertTrue(host.online());

        server.push("list table");
        // Field 0 is the u16 table id; the server answers only 30 and 31.
        assertEquals(30, host.awaitPacket(server, 16, 20000).u16(0));
        assertTrue(host.runUntil(() -> host.texts().contains("Test list") && host.texts().contains("Balance"), 20000));
        File tables = new File(host.app.getFilesDir(), "tables");
        assertTrue(host.runUntil(() -> tables.exists()
                && new String(read(tables), StandardCharsets.UTF_8).contains("Last operations"), 20000));

        // The button goes out as its table code, with the list's id.
        assertTrue(host.tap("Balance"));
        DispatchServer.Packet command = host.awaitPacket(server, 58, 20000);
        // Field 0 is Balance's key 22 from table 30, and field 1 is the list id 12 that the server
        // puts in field 6.
        assertEquals(22, command.u8(0));
        assertEquals(12, command.i32(1));

        // Cached now: the next list of the same table shows its buttons without asking.
        assertTrue(Screens.open(host, server, "list table", "Test list"));
        assertTrue(host.showsText("Balance", 20000));
        assertNull(server.awaitPacket(16, 0));

        // An uncached table asked for again, as a screen's stale request is, goes out as type 16 too.
        assertNull(TableCache.requestTable(33, null));
        assertEquals(33, host.awaitPacket(server, 16, 20000).u16(0));
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }
}
