/*
 * Runs the photo inspection from its start to its verdict against the test server and checks the
 * bytes that reached it. The server starts the inspection, the test takes each named shot through
 * PhoneApps, and once both closing texts show it rebuilds each photo from the type 29 packets and
 * compares it with the file the app kept. A final verdict push must then show its text.
 */
package ru.calbeto.taxi.driver.app.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/**
 * F1: type 28 walks the driver through the named shots (156 on each), each is saved under
 * photo_inspections/ and sent in chunks (29) the server confirms (18 op 2); type 30 shows the verdict.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoInspectionTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void theDriverTakesTheNamedShotsWhichGoOutInConfirmedChunksThenTheVerdictShows() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        PhoneApps.install(host.app);
        assertTrue(host.online());
        server.push("inspection");
        // Shots are expected in this order; each waits for its name on screen, then retries the
        // tap until the button exists and the capture until the app has asked for it.
        for (String shot : new String[]{"Front of the car", "Back of the car"}) {
            assertTrue(host.showsText(shot, 20000));
            assertTrue(host.runUntil(() -> host.tap("Take the photo"), 20000));
            assertTrue(host.runUntil(() -> shoot(200, 150), 10000));
        }
        assertTrue(host.showsText("Спасибо. Фото готовы.", 20000));
        assertTrue(host.showsText("Фото отправлены", 30000));

        // Each photo went out whole, in order, as saved in its file.
        List<DispatchServer.Packet> chunks = server.received().stream().filter(p -> p.type == 29).collect(Collectors.toList());
        File folder = new File(Environment.getExternalStorageDirectory(), "photo_inspections");
        for (int photo = 0; photo < 2; photo++) {
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            for (DispatchServer.Packet chunk : chunks) {
                // Field 2 is the photo's index, 0 or 1, matching the phi0 and phi1 file names.
                if (chunk.i32(2) == photo) {
                    assertEquals(5001, chunk.i64(1));
                    // The chunk number must equal the bytes gathered so far divided by 15360, so
                    // every chunk but a photo's last carries exactly 15360 bytes and chunks arrive
                    // in order: after two full chunks, 30720 bytes, the next must be number 2.
                    assertEquals(sent.size() / 15360, chunk.i32(4));
                    sent.writeBytes(chunk.field(6).data);
                }
            }
            // Byte equality shows nothing was dropped, repeated or reordered between the kept file
            // and the server.
            assertArrayEquals(Files.readAllBytes(new File(folder, "phi" + photo + ".jpg").toPath()), sent.toByteArray());
        }

        server.push("verdict 1 Welcome back on the line");
        assertTrue(host.showsText("Welcome back on the line", 20000));
    }

    private boolean shoot(int w, int h) {
        try {
            // runUntil's lambda cannot throw a checked exception, so IOException is wrapped; false
            // means the app has not asked for a photo yet.
            return PhoneApps.shoot(host.top(), w, h);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
