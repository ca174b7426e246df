/*
 * Logs on through AppHost, which leaves the server's table in the private file "resources", then
 * pushes a new table version and then a list whose icons the table lacks. The version push makes
 * the app save the file and log on twice, first with version 2 and then with RESOURCE_VERSION. The
 * list push makes it send a type 14 request; once the images come, it shows them and saves them
 * into the same file.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.taxi.driver.R;
import stub.DispatchServer;

/**
 * A6: the server's table of texts and images (the first fetch from the settings page is StartTest's):
 * saved to the private file, renewed with a new version, and a missing image asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    /** List rows whose icon shows a picture. */
    private static int rowImages(View view) {
        int n = 0;
        if (view instanceof ImageView && view.getId() == R.id.text_img
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null) {
            n++;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += rowImages(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }

    @Test
    public void theTableIsSavedRenewedByANewVersionAndAMissingImageIsFetched() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());
        File saved = host.app.getFileStreamPath("resources");
        assertTrue(saved.length() > 0);
        long savedAt = saved.lastModified();

        // A new version: saved, the link dropped, and a fresh logon with it (the stand-in then
        // sends its own table again, and the app logs on with that).
        server.clearReceived();
        server.push("resource version 2");
        // Field 9 of a logon carries the table version.
        assertEquals(2, host.awaitPacket(server, 0, 20000).i32(9));
        assertTrue(saved.lastModified() > savedAt);
        assertEquals(DispatchServer.RESOURCE_VERSION, host.awaitPacket(server, 0, 20000).i32(9));
        assertTrue(host.showsText("Go online", 20000));

        // Rows ranked 1 and 2 show the table's images 21004 and 21005: missing, they are asked for
        // (type 14), and show when they arrive; they are saved with the table.
        long size = saved.length();
        server.push("list icons");
        assertTrue(host.showsText("First item", 10000));
        assertTrue(host.runUntil(() -> server.received().stream().anyMatch(p -> p.type == 14), 10000));
        // The rows ranked 1 and 2 must each end up showing a bitmap.
        assertTrue(host.runUntil(() -> rowImages(host.screen()) == 2, 20000));
        // The file grows as the fetched images are saved with the table.
        assertTrue(saved.length() > size);
    }
}
