/*
 * Drives UpdateController directly with hand-built type 78 and 79 packets and a proxy Controller
 * that logs every call, so no server or screen is needed. The header gives the file name and the
 * part count. Parts may then arrive in any order; they are joined by index into a file in external
 * storage, and the last one starts the installer. Refused headers or parts show up as setLabel
 * calls, and the watchdog thread named TimerUpdateMonitor is found by name among all live threads.
 */
package ru.calbeto.taxi.driver.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calbeto.app.data.Controller;
import ru.calbeto.taxi.driver.packet.UpdatePartPacket;
import ru.calbeto.taxi.driver.packet.UpdateFilePacket;

/** The rules of U1 the download rests on: part order, the file name guard, the part count, the watchdog, No. */
@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest {

    /**
     * Each owner call is logged as its method name, plus its argument when that argument is a
     * single String.
     */
    private final List<String> calls = new ArrayList<>();
    private final Controller owner = (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(),
            new Class<?>[] {Controller.class}, (proxy, method, args) -> {
                calls.add(method.getName() + (args != null && args.length == 1 && args[0] instanceof String ? " " + args[0] : ""));
                return method.getReturnType() == boolean.class ? false : null;
            });
    /**
     * Each test gets its own controller, because JUnit 4 makes a new instance for each test
     * method.
     */
    private final UpdateController controller = new UpdateController(owner, null, "update test");

    @Test
    public void partsAreJoinedByIndexWhateverTheirOrderAndTheWatchdogRunsUntilTheLast() throws Exception {
        byte[][] parts = {"first ".getBytes(), "second ".getBytes(), "third".getBytes()};
        controller.processMessage(header("rule-update.apk", 3));
        // Part 2 arrives first: the file is not complete yet, and the watchdog is already running.
        controller.processMessage(part(2, 3, parts[2]));
        assertTrue(watchdogRunning());
        controller.processMessage(part(0, 3, parts[0]));
        // After two of the three parts, nothing has been started yet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        controller.processMessage(part(1, 3, parts[1]));

        File file = new File(Environment.getExternalStorageDirectory(), "rule-update.apk");
        // The parts are joined by index into "first second third", though they came in the order
        // 2, 0, 1.
        assertEquals("first second third", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getPath(), install.getData().getPath());
        // A good download makes reset the only owner call, with no setLabel error.
        assertEquals(List.of("reset"), calls);
        // Polls every 20 ms, for up to 5 s, until the watchdog thread has ended after the last
        // part.
        for (long end = System.currentTimeMillis() + 5000; watchdogRunning() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertFalse(watchdogRunning());
    }

    @Test
    public void aNameOutsideStorageOrAnotherPartCountIsRefusedAndNoEndsTheApp() throws Exception {
        controller.processMessage(header("../escape.apk", 1));
        controller.processMessage(part(0, 1, new byte[] {1}));
        // The name ../escape.apk would land in the storage directory's parent, so that is where
        // the test checks that nothing was written.
        assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "escape.apk").exists());
        controller.processMessage(header("count.apk", 2));
        // The header says 2 parts and the part says 3, so the part is refused.
        controller.processMessage(part(0, 3, new byte[] {1}));
        // Exactly two errors, in order: the escape name refused at its header and the count
        // mismatch at its part. Neither calls reset.
        assertEquals(List.of("setLabel Ошибка при загрузке обновления: Недопустимое имя файла-обновления",
                "setLabel Ошибка при загрузке обновления: totalParts != totalUpdateFileDataParts"), calls);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        calls.clear();
        // The No listener takes a null view here and calls removeModel and then reset on the
        // owner.
        new UpdateCancelListener(controller).onClick(null);
        assertEquals(List.of("removeModel", "reset"), calls);
    }

    private static boolean watchdogRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("TimerUpdateMonitor") && t.isAlive());
    }

    /** Type 78: field 1 the file name, field 2 the number of parts. */
    private static UpdateFilePacket header(String name, int count) throws IOException {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        return new UpdateFilePacket(packet(78, field(1, text), field(2, int32(count))));
    }

    /** Type 79: field 1 the part's index, field 2 the number of parts, field 3 its bytes. */
    private static UpdatePartPacket part(int index, int count, byte[] data) throws IOException {
        return new UpdatePartPacket(packet(79, field(1, int32(index)), field(2, int32(count)), field(3, data)));
    }

    private static byte[] int32(int value) {
        // Big-endian: for example, 3 gives 00 00 00 03.
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] field(int id, byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        out.writeShort(payload.length);
        out.write(payload);
        return bytes.toByteArray();
    }

    private static byte[] packet(int type, byte[]... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] f : fields) {
            body.write(f);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0x2A);
        // The length includes the 5 header bytes. For example, header("rule-update.apk", 3) has a
        // 19-byte name field and an 8-byte count field, so the body is 27 bytes and the length is
        // 32.
        out.writeShort(body.size() + 5);
        out.writeShort(type);
        out.write(body.toByteArray());
        return bytes.toByteArray();
    }
}
