/*
 * Checks photo messages end to end: a message queued by an earlier run, an editor that gathers
 * photos and a comment, and a sender that splits and paces the parts. Before logon the test plants
 * a message file under fleetapp/mms and names it in the KEY_203 queue, so the app must send it
 * unprompted. It then builds a message with PhoneApps, lets the server hold acknowledgements so
 * parts can be seen one at a time, and finally checks every type 33 part's fields, the progress
 * notification and the message counter kept in KEY_202.
 */
package ru.calbeto.taxi.driver.app.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.calbeto.app.ActivityImageWithComments;
import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/**
 * E2: a message left queued by the last run goes out at logon; command 157 opens the photo list, a
 * camera photo with a comment and a gallery picture go out as parts of at most 150 KiB, each sent
 * after the last one's type 18 op 3, with the progress notification, until the queue is empty; a
 * gallery picture that is no file adds nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PhotoMessageTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    @Test
    public void photosWithCommentsGoOutInAcknowledgedPartsAndTheQueueOutlivesARestart() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        PhoneApps.install(host.app);
        File cache = new File(Environment.getExternalStorageDirectory(), "fleetapp/mms");
        // mkdirs returns false when the folder already exists, so this also asserts that storage
        // starts empty.
        assertTrue(cache.mkdirs());
        Files.write(new File(cache, "7_1_1_0_1_0_0.bin").toPath(), "Left from the last run".getBytes(StandardCharsets.UTF_8));
        // The queue entry names the file planted above; commit writes it at once, before the app
        // reads its preferences at logon.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("KEY_203", "7;0;7_1_1_0_1_0_0.bin").commit();
        assertTrue(host.online());
        // parts() counts every type 33 packet, so this leftover stays at index 0 for the rest of
        // the test.
        assertTrue(host.runUntil(() -> parts().size() == 1, 20000));
        assertEquals("Left from the last run", parts().get(0).str(6));
        assertTrue(host.runUntil(() -> queue().isEmpty(), 20000));

        // Pushed before the editor opens, so the server withholds acknowledgements from the first
        // new part on.
        server.push("mms hold");
        assertTrue(host.tap("Free MMS"));
        assertTrue(host.runUntil(() -> host.top() instanceof ActivityImageWithComments, 10000));
        Activity editor = host.top();
        assertTrue(host.tap("Добавить"));
        assertTrue(host.runUntil(() -> host.tap("Фото"), 10000));
        // Noise compresses poorly, which is what makes this photo need more than one 150 KiB part.
        assertTrue(PhoneApps.shoot(editor, 400, 300)); // about 240 KB: two parts
        // The comment field appears only once the photo is added, so the test waits for any
        // EditText in the editor's view tree.
        assertTrue(host.runUntil(() -> comment(editor.getWindow().getDecorView()) != null, 10000));
        EditText comment = comment(editor.getWindow().getDecorView());
        comment.requestFocus();
        comment.setText("Scratch on the door");
        comment.clearFocus();
        // A picture that is no file on the phone adds no row.
        assertTrue(host.tap("Добавить"));
        assertTrue(host.runUntil(() -> host.tap("Из галереи"), 10000));
        // Adds nothing: the part count below, four for the new message, leaves no room for it.
        assertTrue(PhoneApps.pickWithoutFile(editor));
        assertTrue(host.tap("Добавить"));
        assertTrue(host.runUntil(() -> host.tap("Из галереи"), 10000));
        assertTrue(PhoneApps.pick(editor, 64, 48));
        assertTrue(host.runUntil(() -> host.tap("Отправить"), 10000));

        // Held: one part only, until the server acknowledges it; then the progress shows.
        assertTrue(host.runUntil(() -> parts().size() == 2, 20000));
        // push returns false until it can be delivered, so runUntil retries the acknowledgement.
        assertTrue(host.runUntil(() -> server.push("mms ack"), 10000));
        assertTrue(host.runUntil(() -> parts().size() == 3, 20000));
        NotificationManager notices = (NotificationManager) ((Activity) host.service.getServiceClient()).getSystemService(Context.NOTIFICATION_SERVICE);
        // Field 0 of each part is the message number, which also serves as the notification's id.
        int message = parts().get(1).i32(0);
        Notification progress = shadowOf(notices).getNotification(message);
        // Four parts in the message with one acknowledged give 25%.
        assertEquals("отправлено 25%", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        server.push("mms auto");
        assertTrue(host.runUntil(() -> server.push("mms ack"), 10000));
        assertTrue(host.runUntil(() -> parts().size() == 5 && queue().isEmpty(), 20000));
        assertNull(shadowOf(notices).getNotification(message));
        // The next run numbers its messages on from this one.
        assertEquals(message, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("KEY_202", 0));

        // Photo 1: two image parts and its comment; photo 2: one part; numbered 0-3 in the message.
        List<DispatchServer.Packet> sent = parts().subList(1, 5);
        for (int i = 0; i < sent.size(); i++) {
            DispatchServer.Packet part = sent.get(i);
            assertEquals(message, part.i32(0));
            assertEquals(i, part.i32(7));
            // The first photo owns parts 0 to 2 (two image parts and its comment); the gallery
            // picture owns part 3.
            assertEquals(i < 3 ? 0 : 1, part.i32(2));
            assertTrue(part.fields(6).stream().mapToInt(f -> f.data.length).sum() <= 150 * 1024);
        }
        // The first part is full at 150 × 1024 = 153600 bytes, so the rest of the photo went into
        // part 1.
        assertEquals(150 * 1024, sent.get(0).fields(6).stream().mapToInt(f -> f.data.length).sum());
        assertEquals("Scratch on the door", sent.get(2).str(6));
        // Field 5 is 1 on the comment part.
        assertEquals(1, sent.get(2).u8(5));

        // Back from the editor, the server's next screen shows.
        assertTrue(server.push("reply Photos received"));
        assertTrue(host.showsText("Photos received", 10000));
    }

    private List<DispatchServer.Packet> parts() {
        // Includes the leftover message's part as well as the new message's parts.
        return server.received().stream().filter(p -> p.type == 33).collect(Collectors.toList());
    }

    private String queue() {
        // A missing key reads as the empty string, the same as an empty queue.
        return PreferenceManager.getDefaultSharedPreferences(host.app).getString("KEY_203", "");
    }

    /**
     * Depth-first: returns the first EditText met, children in index order, or null when there is
     * none.
     */
    private static EditText comment(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = comment(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
