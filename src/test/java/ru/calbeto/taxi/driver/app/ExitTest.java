/*
 * Checks minimize and exit. Minimize starts the home screen and leaves the service not ready until
 * the launcher activity resumes. Both the exit item and, while offline, Back on the root screen
 * ask a question that No or Back closes. While Yes is tapped, a security manager turns System.exit
 * into a SecurityException and records the status, so the test process keeps running; @After
 * removes the manager again.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/** A7: minimize and exit from the options menu, Back on a pop-up and on the root screen. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    private DispatchServer server;
    private AppHost host;
    /**
     * volatile because checkExit runs on whichever thread calls exit; the field stays null until
     * that happens.
     */
    private volatile Integer exitStatus;

    @After
    public void stop() {
        System.setSecurityManager(null);
        host.stop();
        server.stop();
    }

    /**
     * Builds the top activity's options menu and returns the item with the given title, or null if
     * none matches.
     */
    private MenuItem menuItem(String title) {
        RoboMenu menu = new RoboMenu(host.top());
        host.top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Sends Back straight to the top activity's onKeyDown.
     */
    private void back() {
        host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void minimizeExitQuestionBackAndConfirmedExit() throws Exception {
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());
        String exit = ResourceStore.getString((short) 139);
        // The question text is the exit text followed by a question mark.
        String question = exit + "?";

        // Minimize (online, code 155 allowed): the home screen comes up, the service stays.
        host.top().onOptionsItemSelected(menuItem("Свернуть"));
        // getNextStartedActivity returns the intent the app started, which must carry the home
        // category.
        Intent home = shadowOf(host.app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(host.service.isReady());
        // Pausing and resuming the launcher brings the app back, and the service must become ready
        // within 5 s.
        host.launcher.pause().resume();
        assertTrue(host.runUntil(host.service::isReady, 5000));

        // Exit asks first; No, and Back on the question, close it.
        host.top().onOptionsItemSelected(menuItem(exit));
        assertTrue(host.showsText(question, 5000));
        assertTrue(host.tap(ResourceStore.getString((short) 191)));
        assertTrue(host.runUntil(() -> !host.texts().contains(question), 5000));
        host.top().onOptionsItemSelected(menuItem(exit));
        assertTrue(host.showsText(question, 5000));
        back();
        assertTrue(host.runUntil(() -> !host.texts().contains(question), 5000));

        // Offline, Back on the root screen asks too; Yes stops the service and ends the process.
        server.push("disconnect");
        assertTrue(host.showsText(ResourceStore.getString((short) 137), 10000));
        back();
        assertTrue(host.showsText(question, 5000));
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The tap ends in the SecurityException thrown by checkExit, which is caught here.
            host.tap(ResourceStore.getString((short) 190));
        } catch (SecurityException expected) {
        }
        System.setSecurityManager(null);
        // The app passed status 1 to System.exit.
        assertEquals(Integer.valueOf(1), exitStatus);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }
}
