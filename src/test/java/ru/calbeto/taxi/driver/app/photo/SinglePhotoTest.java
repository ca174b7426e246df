/*
 * Follows a single photo the server asks for, from the request screen to the type 26 packet. The
 * test pushes a request carrying 21, takes a 1600×1200 shot and decodes only the size of the JPEG
 * rebuilt from the packet, which must be halved on each side. It also requires the request screen
 * to close and no type 58 command to be sent along the way.
 */
package ru.calbeto.taxi.driver.app.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/** F2: 156 on the server's photo-request screen takes one photo, sent (type 26) at about 800×600 with that screen's kind. */
@RunWith(RobolectricTestRunner.class)
public class SinglePhotoTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void thePhotoRequestedGoesOutScaledAndTaggedWithItsKind() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        PhoneApps.install(host.app);
        assertTrue(host.online());
        server.push("photoreq 21");
        assertTrue(host.showsText("Photo request", 20000));
        assertTrue(host.tap("Photo"));
        // Retries until the app has started the capture; the 1600×1200 shot must arrive as
        // 800×600.
        assertTrue(host.runUntil(() -> shoot(1600, 1200), 10000));
        assertTrue(host.showsText("Отправка фото...", 20000));
        assertTrue(host.runUntil(() -> server.received().stream().anyMatch(p -> p.type == 26), 20000));

        DispatchServer.Packet photo = server.awaitPacket(26, 1000);
        // Field 3 carries back the number given in the push.
        assertEquals(21, photo.i32(3));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The JPEG may span several field-2 entries, joined here in packet order.
        photo.fields(2).forEach(f -> jpeg.writeBytes(f.data));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only width and height are decoded; no bitmap is made.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size(), size);
        assertEquals(800, size.outWidth);
        assertEquals(600, size.outHeight);
        assertTrue(host.runUntil(() -> !host.texts().contains("Photo request"), 20000));
        assertTrue(server.received().stream().noneMatch(p -> p.type == 58));
    }

    private boolean shoot(int w, int h) {
        try {
            return PhoneApps.shoot(host.top(), w, h);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
