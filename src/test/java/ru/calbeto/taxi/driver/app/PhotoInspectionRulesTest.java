/*
 * Runs PhotoInspectionManager without a service or server: a proxy Controller records each packet
 * sent, parsed into a DispatchServer.Packet, and the title of each screen shown. setUp resets the
 * manager's singleton so each test starts empty, and start() begins inspection 77 with two shots.
 * The tests then feed photo bytes, confirm chunks or write a previous run's settings and file, and
 * check the packets and screens that result.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.calbeto.app.AppSettings;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.RecordInfo;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.app.data.Controller;
import ru.calbeto.connection.packet.Packet;
import stub.DispatchServer;

/**
 * F1's rules: photos go out in 15 KiB chunks, the next one after the server confirmed the last
 * (18 op 2), photo after photo; a restart with the same request resumes from the saved photos
 * unless they are older than the inspection's timeout, which starts it again.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoInspectionRulesTest {

    private final List<DispatchServer.Packet> sent = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private Controller controller;
    private AppSettings prefs;
    private PhotoInspectionManager manager;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service as the manager sees it: what it sends and which screens it shows.
        controller = (Controller) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Controller.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendPacket")) {
                // Encoding the packet and parsing it again lets the assertions read fields with
                // the same accessors used on the server's packets.
                sent.add(DispatchServer.Packet.parse(((Packet) args[0]).encode()));
            } else if (method.getName().equals("pushModel")) {
                shown.add(((ScreenState) args[0]).getTitle());
            }
            // Methods that return boolean answer false; all others get null.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
        BaseApplication.getInstance().setService(controller);
        // Clearing the singleton makes getInstance build a fresh manager for each test.
        ReflectionHelpers.setStaticField(PhotoInspectionManager.class, "instance", null);
        manager = PhotoInspectionManager.getInstance();
        prefs = BaseApplication.getInstance().getPreferences();
    }

    private void start(long id) {
        Vector<RecordInfo> shots = new Vector<>();
        shots.add(new RecordInfo("front", "Front of the car", 1, 0, 0, "", 0));
        shots.add(new RecordInfo("back", "Back of the car", 2, 0, 0, "", 0));
        // The 30 is the timeout the restart tests measure against: photos 5 minutes old resume,
        // and photos 31 minutes old start the inspection again.
        manager.startInspection(controller, shots, id, 0, 30, 0, 0, 0, 0, null);
    }

    private DispatchServer.Packet last() {
        return sent.get(sent.size() - 1);
    }

    @Test
    public void chunksOf15KiBGoOutEachAfterTheLastWasConfirmed() {
        start(77);
        assertEquals(List.of("front"), shown);
        manager.photoData.put(0, new byte[40000]);
        manager.photoData.put(1, new byte[100]);
        // Photo 2 (index 1) waits until photo 1 is through, so nothing is sent.
        manager.sendPhotoChunk(controller, 1); // not before photo 1 is through
        assertTrue(sent.isEmpty());

        manager.sendPhotoChunk(controller, 0);
        // 40000 bytes in 15360-byte chunks give 15360, 15360 and 40000 - 30720 = 9280, so 3
        // chunks.
        int[][] chunks = {{0, 15360}, {1, 15360}, {2, 9280}};
        for (int[] chunk : chunks) {
            DispatchServer.Packet packet = last();
            assertEquals(77, packet.i64(1));
            assertEquals(0, packet.i32(2));
            assertEquals(3, packet.i32(3));
            assertEquals(chunk[0], packet.i32(4));
            // Field 5 is 100000 times the photo's number plus the chunk index: 100000, 100001 and
            // 100002 here, and 200000 for photo 2's first chunk.
            assertEquals(100000 + chunk[0], packet.i32(5));
            assertEquals(chunk[1], packet.field(6).data.length);
            // Confirming a chunk with its id and length is what sends the next one.
            manager.onChunkConfirmed(controller, 100000 + chunk[0], chunk[1]);
        }
        // Photo 1 is through: photo 2's first chunk follows.
        assertEquals(4, sent.size());
        assertEquals(200000, last().i32(5));
        assertEquals(100, last().field(6).data.length);
        assertEquals(1, prefs.getIntWithDefault(201, 0));
    }

    /** Saves photo 1 as the last run left it: its file, the time it was taken, a part confirmed. */
    private void lastRunTookPhoto1(long minutesAgo) throws Exception {
        prefs.setLong(196, 77);
        prefs.setInt(199, 0);
        prefs.setInt(200, 1);
        prefs.setInt(201, 0);
        prefs.setInt(1200, 15360);
        prefs.setLong(1100, BaseApplication.getInstance().getAdjustedTime() - minutesAgo * 60000);
        Files.write(new File(PhotoInspectionManager.getPhotoFilePath(0)).toPath(), new byte[20000]);
    }

    @Test
    public void aRestartResumesFromTheSavedPhotos() throws Exception {
        lastRunTookPhoto1(5);
        start(77);
        // Photo 1 is sent again from its file, from the start; the driver goes on with photo 2.
        assertEquals(1, sent.size());
        // The photo restarts at chunk 0 although 15360 bytes were saved as confirmed. Its 20000
        // bytes make 2 chunks, 15360 then 4640.
        assertEquals(0, last().i32(4));
        assertEquals(2, last().i32(3));
        assertEquals(15360, last().field(6).data.length);
        assertEquals(List.of("back"), shown);
    }

    @Test
    public void photosOlderThanTheTimeoutStartTheInspectionAgain() throws Exception {
        lastRunTookPhoto1(31);
        start(77);
        // 31 minutes exceed the 30 given to startInspection, so nothing is resent, the first shot
        // is asked for again, and setting 200 goes back from 1 to 0.
        assertTrue(sent.isEmpty());
        assertEquals(List.of("front"), shown);
        assertEquals(0, prefs.getIntWithDefault(200, -1));
    }
}
