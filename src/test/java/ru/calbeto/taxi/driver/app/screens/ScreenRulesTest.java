/*
 * Checks three rules without a server or screen. A table saved to the file serves a fetch of the
 * same version once the in-memory cache is cleared by reflection, while another version drops it
 * and calls requestData. A list packet's field 23 updates set row levels, except that a field 17
 * of 1 leaves them all at zero. Copying a profile list keeps its one counter row on both sides.
 */
package ru.calbeto.taxi.driver.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.app.BinaryUtils;
import ru.calbeto.app.TimeCounter;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ListItem;
import ru.calbeto.app.data.Controller;
import ru.calbeto.app.data.Record;
import ru.calbeto.app.data.Table;
import ru.calbeto.app.data.TableCache;
import ru.calbeto.app.data.TableListener;
import ru.calbeto.connection.packet.ListScreenPacket;

/** The rules the server-driven screens rest on: the table cache's file and versions, the grid's levels, a list's copy. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Test
    public void theTableFileReloadsAndAStaleVersionIsAskedForAgain() throws Exception {
        // Clears the static cache so nothing left by another test can answer the fetch.
        forgetTables();
        TableCache.storeRecord(30, "22", "Balance", (byte) 0, 0, 0, "");
        TableCache.getOrCreateTable(30, 0).width = 1;
        // The table is saved here and cleared from memory just below, so the fetch can only find
        // table 30 in the file.
        TableCache.saveTables();
        forgetTables();

        List<Object> asked = new ArrayList<>();
        // Records requestData's first argument and answers null to every call, so requests are
        // seen with no connection.
        Controller controller = (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(),
                new Class<?>[] {Controller.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestData")) {
                        asked.add(args[0]);
                    }
                    return null;
                });
        List<Table> received = new ArrayList<>();
        TableListener listener = new TableListener() {
            @Override
            public void onTableReceived(short tableId, Table table) {
                received.add(table);
            }

            @Override
            public void onRecordReceived(short tableId, Record record) {
            }
        };
        // The saved version is served from the file without asking.
        Table table = TableCache.fetchTable(30, 1, listener, true, controller);
        assertEquals("Balance", ((Record) table.records.elementAt(0)).text);
        assertEquals(1, received.size());
        assertTrue(asked.isEmpty());
        // Another version drops it and asks the server (type 16) for the table.
        assertNull(TableCache.fetchTable(30, 2, listener, true, controller));
        // The argument must be the Integer 30: a boxed Short would not equal List.of(30).
        assertEquals(List.of(30), asked);
        // The stale table is gone from memory as soon as it is asked for again.
        assertFalse(TableCache.hasTable(30));
    }

    @Test
    public void gridLevelsComeFromItemUpdatesAndALockedListKeepsThemAtZero() {
        // Levels 1 and 2 reach rows a and b by their keys.
        ListScreenPacket grid = new ListScreenPacket(packet(record(5, "a", "A"), record(5, "b", "B"), level("a", 1), level("b", 2)));
        assertEquals(1, ((ListItem) grid.entries.elementAt(0)).getLevel());
        assertEquals(2, ((ListItem) grid.entries.elementAt(1)).getLevel());

        // Field 17 with byte 1 sits between two updates of row a, and neither the 1 before it nor
        // the 2 after it is kept.
        ListScreenPacket locked = new ListScreenPacket(packet(record(5, "a", "A"), level("a", 1),
                BinaryUtils.packBytesField(17, new byte[] {1}), level("a", 2)));
        assertEquals(0, ((ListItem) locked.entries.elementAt(0)).getLevel());
    }

    @Test
    public void aCopyOfAListWhoseCountersAreShownAddsNoRows() {
        Vector counters = new Vector(List.of(new TimeCounter((byte) 0, "Counter", 0, "", (byte) 0, (byte) 0, (byte) 0)));
        // As a profile (32/22) builds its screen: no rows, the counters.
        ItemListScreen profile = new ItemListScreen(true, -1, "Profile", null, counters, null, 0, null, null, "", 0,
                (short) 0, 0, (short) 0, 0, false, false, (byte) 0);
        // The counter alone makes one item; after copy() both the copy and the original still have
        // one, so copying adds rows to neither.
        assertEquals(1, profile.getItems().size());
        assertEquals(1, profile.copy().getItems().size());
        assertEquals(1, profile.getItems().size());
    }

    /**
     * Nulls TableCache's private static tables field by reflection and leaves the file alone, so
     * the cache is empty in memory only.
     */
    private static void forgetTables() throws ReflectiveOperationException {
        Field tables = TableCache.class.getDeclaredField("tables");
        tables.setAccessible(true);
        tables.set(null, null);
    }

    /** A RecordInfo field: str16 key, i32 priority, width, level, str16 title, str16 default. */
    private static byte[] record(int id, String key, String title) {
        // Example: record(5, "a", "A") is field 5 holding str16 a, the ints 1, 0 and 0, str16 A
        // and an empty str16.
        return BinaryUtils.packBytesField(id, BinaryUtils.concatArrays(new byte[][] {BinaryUtils.packUtf8String(key),
                BinaryUtils.intToBytes(1), BinaryUtils.intToBytes(0), BinaryUtils.intToBytes(0),
                BinaryUtils.packUtf8String(title), BinaryUtils.packUtf8String("")}));
    }

    /** Field 23: str16 key, update kind 2 (level), the level. */
    private static byte[] level(String key, int level) {
        // The payload ends with the raw byte 2 and then the level cast to byte.
        return BinaryUtils.packBytesField(23, BinaryUtils.concatArrays(new byte[][] {
                BinaryUtils.packUtf8String(key), {2, (byte) level}}));
    }

    /** Frames the fields as the server sends them: marker 42, total length, type 64. */
    private static byte[] packet(byte[]... fields) {
        byte[] body = BinaryUtils.concatArrays(fields);
        // The length includes the 5 header bytes, so a 40-byte body gives 45.
        return BinaryUtils.concatArrays(new byte[][] {
                {42}, BinaryUtils.shortToBytes(5 + body.length), BinaryUtils.shortToBytes(64), body});
    }
}
