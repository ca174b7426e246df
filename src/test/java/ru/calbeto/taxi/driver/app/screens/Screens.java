/*
 * Helpers over an AppHost. open pushes a command and polls for 20 s until a new screen with the
 * given title is on top, reading the top activity's private screen field through shown. tap clicks
 * a view by id, and find searches a view tree depth first.
 */
package ru.calbeto.taxi.driver.app.screens;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.taxi.driver.app.AppHost;
import stub.DispatchServer;

/** What the screen tests share: opening a screen from the stand-in, a tap by id. */
final class Screens {

    private Screens() {
    }

    /**
     * Runs a stand-in command that opens a screen and waits until the activity shows a new screen with
     * this title on top (not one shown before, not the wait screen).
     */
    static boolean open(AppHost host, DispatchServer server, String command, String title) {
        // Taken before push, so a screen already shown, even one with the same title, cannot end
        // the wait.
        ScreenState before = shown(host);
        server.push(command);
        return host.runUntil(() -> {
            ScreenState now = shown(host);
            // Both are reference checks: the screen must be a different object than before, and
            // the very one the service holds as its top presentation.
            return now != before && now == host.service.getTopPresentation() && title.equals(now.getTitle());
        }, 20000);
    }

    /** The screen the top activity shows. */
    static ScreenState shown(AppHost host) {
        try {
            Field screen = AppActivity.class.getDeclaredField("screen");
            screen.setAccessible(true);
            return (ScreenState) screen.get(host.top());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view with this id on the top activity (a button without a caption, as the chooser button). */
    static boolean tap(AppHost host, int id) {
        View view = host.top().findViewById(id);
        // False when no view has the id, or when performClick runs no click listener.
        return view != null && view.performClick();
    }

    /** The first view of this class under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // The root is tested before its children; null when nothing in the tree matches.
        return null;
    }
}
