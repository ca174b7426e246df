/*
 * Runs the whole update flow against a DispatchServer. The server's offer (75) shows a question,
 * and tapping the Yes caption sends 77. The server then answers with the file in 32 KB parts, and
 * the app writes it, starts an installer intent and exits. Robolectric's instrumentation monitor
 * records every started intent, and a SecurityManager turns System.exit into a recorded status so
 * the test JVM keeps running.
 */
package ru.calbeto.taxi.driver.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import ru.calbeto.taxi.driver.app.AppHost;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** U1: the server offers an update, the driver says Yes, the file arrives in parts and goes to the installer. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationUpdateTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        // Removed first, while its checkPermission still allows it, so later tests are not left
        // with exit blocked.
        System.setSecurityManager(null);
        host.stop();
        server.stop();
    }

    @Test
    public void yesReceivesThePartsOpensTheInstallerWithTheFileAndEndsTheApp() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());
        // 70 000 bytes from a fixed seed make three parts at the server's 32768-byte part size:
        // 32768, 32768 and 4464.
        byte[] file = new byte[70_000];
        new Random(7).nextBytes(file);
        server.setUpdateFile("driver-update.apk", file);
        // The installer is another app: its start is seen where the phone's Instrumentation sees every start.
        List<Intent> started = new CopyOnWriteArrayList<>();
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                started.add(intent);
                // Returning null lets the start go ahead instead of answering it with a prepared
                // result.
                return null;
            }
        });
        AtomicInteger exit = new AtomicInteger(-1);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Only the first status is kept, and the throw stops the exit, so the app's thread
                // gets a SecurityException instead of the JVM ending.
                exit.compareAndSet(-1, status);
                throw new SecurityException("exit " + status);
            }
        });

        server.push("update");
        assertTrue(host.showsText(ResourceStore.getString((short) 162), 10000));
        assertTrue(host.tap(ResourceStore.getString((short) 190)));
        assertNotNull(server.awaitPacket(77, 10000));
        assertTrue(host.runUntil(() -> exit.get() >= 0, 20000));
        assertEquals(1, exit.get());

        Intent install = started.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the intent points at must match the server's bytes exactly, so all three parts
        // arrived and were joined in order.
        assertArrayEquals(file, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
