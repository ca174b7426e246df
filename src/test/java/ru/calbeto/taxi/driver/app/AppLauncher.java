/*
 * Runs the app for a set time in a Robolectric host with native graphics so that window images can
 * be saved. The loop advances the host in quarter-second steps, taps pending texts in order and
 * records each new screen. AppHost holds the app and its link: start() comes before runUntil, tap
 * and texts, and stop() ends the run once the time is up.
 */
package ru.calbeto.taxi.driver.app;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * The start: runs the app in its host against the server list, login and password given as the
 * system properties app.server, app.login and app.password, for app.seconds seconds. Each time the
 * screen changes it prints the texts shown and saves a PNG of the window under target/screens/.
 * The comma-separated texts in app.taps (default: the Connect row's) are tapped in turn as they show.
 * Not a test: ./start runs it with the dispatch-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(System.getProperty("app.server", "127.0.0.1:25000"),
                System.getProperty("app.login", AppHost.LOGIN), System.getProperty("app.password", AppHost.PASSWORD)).start();
        File screens = new File(System.getProperty("app.screens", "target/screens"));
        screens.mkdirs();
        // app.seconds defaults to 600, so the run lasts ten minutes; Integer.getInteger falls back
        // on 600 when the property is missing or not a number.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 600);
        // Starts as null so the first list of texts never equals it, and the first screen is
        // always saved.
        List<String> shown = null;
        int count = 0;
        // The driver's taps, each made once its text shows: by default Connect, on either first screen.
        List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("app.taps",
                ResourceStore.getString((short) 205)).split(",")));
        while (System.currentTimeMillis() < end) {
            // The condition never holds, so each call lets the app run for the full 250 ms.
            host.runUntil(() -> false, 250);
            // Only the head of the list is tried, and it is removed only once tap reports success,
            // so a later text waits until all earlier ones are tapped.
            if (!taps.isEmpty() && host.tap(taps.get(0))) {
                taps.remove(0);
            }
            List<String> texts = host.texts();
            if (!texts.equals(shown)) {
                shown = texts;
                // Numbered from 1 and zero-padded to three digits, for example screen-001.png and
                // then screen-002.png.
                File png = new File(screens, String.format("screen-%03d.png", ++count));
                host.savePng(png);
                System.out.println("SCREEN " + count + " (" + host.top().getClass().getSimpleName() + ", " + png + "): " + texts);
            }
        }
        host.stop();
    }
}
