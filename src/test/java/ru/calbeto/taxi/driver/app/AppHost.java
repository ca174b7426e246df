/*
 * Stands in for the phone around the app in Robolectric tests. The constructor writes the server
 * list, login and password to the default shared preferences, start builds the launcher activity,
 * and every runUntil pass idles the main looper and then calls deliver. deliver drains the intents
 * the app has started: the first service intent creates TaxiDriverService and registers its binder
 * for bindService, and each intent for one of the app's activities builds that activity and stops
 * the one it covers. The activities list and the covered set are shared state that top, screen,
 * texts and tap read to find what the driver would see. stop destroys everything and clears
 * AppActivity's static service field.
 */
package ru.calbeto.taxi.driver.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.calbeto.app.AppActivity;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;
import stub.DispatchServer;

/**
 * The host's part of a phone, for the tests and the start: it stores the server list, login and
 * password where the settings page writes them, starts the launcher activity from the manifest,
 * creates the service and hands its binder over when the app asks for it, delivers the intents the
 * app starts, and runs the main looper while the app's threads work.
 */
public final class AppHost {

    /**
     * The shadow of this application queues the service and activity intents that deliver reads.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced whenever deliver builds a new MaximaTaxiDriverActivity, so it always points to the
     * newest one.
     */
    public ActivityController<MaximaTaxiDriverActivity> launcher;
    /**
     * Null until the first service intent arrives; created at most once per host.
     */
    public TaxiDriverService service;
    /** The activities started so far, the launcher first, each as the phone started it. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The activities another of the app's covers: paused and stopped, as the phone does. */
    private final Set<ActivityController<? extends Activity>> covered = new HashSet<>();

    public AppHost(String servers, String login, String password) {
        // commit writes synchronously, so the values are in place before start builds the
        // launcher.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.option_key__server_addr), servers)
                .putString(app.getString(R.string.option_key__login), login)
                .putString(app.getString(R.string.option_key__password), password).commit();
    }

    public static final String LOGIN = "driver";
    public static final String PASSWORD = "secret";

    /** A silent stand-in on a free port that accepts LOGIN and PASSWORD. */
    public static DispatchServer server() throws Exception {
        // Port 0 makes the system pick a free port, which is read back later through getPort.
        DispatchServer server = new DispatchServer(0, LOGIN, PASSWORD);
        server.setOutput(null);
        server.start();
        return server;
    }

    /** An address on this machine where nothing listens: a dead server. */
    public static String deadServer() throws IOException {
        // Binds a free port on the loopback address and closes it on return, so nothing listens
        // there unless another process takes the port in between.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    public AppHost(DispatchServer server) {
        // The list holds only the given server's loopback address and port.
        this("127.0.0.1:" + server.getPort(), LOGIN, PASSWORD);
    }

    /** Starts the launcher activity as a tap on its icon would. */
    public AppHost start() {
        // A phone with the codecs plays every sound the app gives its players.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        // Only create runs before the first deliver, so intents sent during onCreate are handled
        // before the activity is started and resumed.
        launcher = Robolectric.buildActivity(MaximaTaxiDriverActivity.class).create();
        activities.add(launcher);
        deliver();
        // topActivityResumed marks the launcher as the resumed top activity, as a real launch
        // would.
        launcher.start().postCreate(null).resume().visible().topActivityResumed(true);
        deliver();
        return this;
    }

    /**
     * Starts the app and logs on as the driver would: Connect on the first screen (the settings page
     * without a resource table, the disconnected list with one), then waits for the stand-in's main
     * menu. False if it did not show within 30 s. The app keeps static state, so a JVM runs it once:
     * one test class (surefire forks a JVM per class) starts it in one test method.
     */
    public boolean online() {
        // online calls start itself, so a test calls online instead of start, never both.
        start();
        // Whichever of the two connect texts the first screen shows is tapped; tap returns false
        // until one of them is on screen.
        String[] connect = {ResourceStore.getString((short) 205), ResourceStore.getString((short) 137)};
        // Both waits must succeed; the second closes hints on each pass until "Go online" shows.
        return runUntil(() -> tap(connect[0]) || tap(connect[1]), 10000) && runUntil(() -> {
            closeHint();
            return texts().contains("Go online");
        }, 30000);
    }

    /**
     * Time of the last close tap; it starts at 0, so the first hint seen is always tapped.
     */
    private long hintClosed;

    /**
     * Closes a hint (titled with text 187) as the driver would. When the app reconnects (after the
     * first table, or Connect while the old link is still open) and its connect request is still
     * waiting, the "connection lost" hint comes over the screens the server then sends. One tap, and
     * another only after 3 s: each tap on Close puts off the app's next screen update by 0.5 s, so
     * taps on a closed hint that still shows would keep it there.
     */
    public void closeHint() {
        // Example: after a tap at 10000 ms, no further tap is made until the clock passes 13000
        // ms, even if the hint still shows.
        if (System.currentTimeMillis() - hintClosed > 3000 && texts().contains(ResourceStore.getString((short) 187))) {
            hintClosed = System.currentTimeMillis();
            // The Close button is found by its text, string code 7.
            tap(ResourceStore.getStringByCode(7));
        }
    }

    /**
     * Starts the intents the app has sent: services (created on their first start) and activities,
     * each covering the one shown before; destroys the activities that finished, and resumes the one
     * they uncover.
     */
    private void deliver() {
        Intent intent;
        // Service intents are drained before activity intents, so the binder is registered before
        // any activity in this pass is built.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(TaxiDriverService.class, intent).create().get();
                // The binder returned by onBind is what the app gets from any later bindService
                // for this component.
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, TaxiDriverService.class), service.onBind(intent));
                // As on a phone, an unbind does not call onServiceDisconnected.
                shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            }
            // Robolectric lists the binding's intent among the started ones; the app's starts carry extras.
            if (intent.getExtras() != null) {
                // Every start is passed to onStartCommand with flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents for other packages are taken off the queue and dropped here.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        // Android's CLEAR_TOP: what stands above a running instance finishes, and so does
                        // the instance (standard launch mode, no SINGLE_TOP), which is then created anew.
                        for (int i = running(type); i >= 0 && i < activities.size(); i++) {
                            activities.get(i).get().finish();
                        }
                    }
                    ActivityController<? extends Activity> shown = shown();
                    // covered.add returns false for an activity already covered, so none is paused
                    // and stopped twice.
                    if (shown != null && covered.add(shown)) {
                        shown.pause().stop();
                    }
                    // setup takes the new activity through create, start, postCreate, resume and
                    // visible.
                    ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup();
                    activities.add(started);
                    if (started.get() instanceof MaximaTaxiDriverActivity) {
                        launcher = (ActivityController<MaximaTaxiDriverActivity>) started;
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Destroys every activity that has finished but is not yet destroyed, including those
        // finished by CLEAR_TOP above.
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                end(controller);
            }
        }
        ActivityController<? extends Activity> shown = shown();
        // Only a top activity that was covered is brought back with restart and resume; one that
        // was never stopped is left as it is.
        if (shown != null && covered.remove(shown)) {
            shown.restart().resume();
        }
    }

    /** Destroys an activity, pausing and stopping it first unless it is covered (stopped already). */
    private void end(ActivityController<? extends Activity> controller) {
        // A covered activity is already stopped, so it is only taken out of the set before
        // destroy.
        if (!covered.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    /** The index of the last activity of this type that has not finished, or -1. */
    private int running(Class<? extends Activity> type) {
        // Searches from the end, so the most recent unfinished instance of the type is found.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().getClass() == type && !activities.get(i).get().isFinishing()) {
                return i;
            }
        }
        return -1;
    }

    /** The last activity started that has not finished, or null. */
    private ActivityController<? extends Activity> shown() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** The activity on top: the last one started that has not finished, else the launcher. */
    public Activity top() {
        ActivityController<? extends Activity> shown = shown();
        // Falls back to the launcher when every activity has finished, which needs start to have
        // run so that launcher is set.
        return shown != null ? shown.get() : launcher.get();
    }

    /** Runs the main looper and the app's threads until the condition holds; false after timeoutMs. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // The looper is idled and deliver runs before each check, and the condition is checked
        // once more before a timeout returns false.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The window on top: the last dialog still showing over it, else the last opened activity, else the launcher. */
    public View screen() {
        // Searches from the newest dialog down, so the dialog opened last wins.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            // A dialog of an activity under the top one is hidden by it, as on a phone.
            Activity owner = activityOf(dialogs.get(i).getContext());
            // A dialog whose context leads to no activity has no owner and always counts.
            if (dialogs.get(i).isShowing() && (owner == null || owner == top())) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return top().getWindow().getDecorView();
    }

    private static Activity activityOf(Context context) {
        // Unwraps wrapper contexts until it reaches an Activity or a context that is not a
        // wrapper.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The texts shown on the top window, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so its children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The stand-in's awaitPacket, with the app running meanwhile: a connect goes through the
     * service's start and the main thread, which only the host moves on.
     */
    public DispatchServer.Packet awaitPacket(DispatchServer server, int type, long timeoutMs) {
        DispatchServer.Packet[] packet = {null};
        runUntil(() -> {
            try {
                // Polls the server with a zero timeout on each pass, so the app keeps running
                // between polls; packet[0] stays null if the timeout passes first.
                return (packet[0] = server.awaitPacket(type, 0)) != null;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, timeoutMs);
        return packet[0];
    }

    /** Waits until some shown text contains the given part. */
    public boolean showsText(String part, long timeoutMs) {
        return runUntil(() -> texts().stream().anyMatch(t -> t.contains(part)), timeoutMs);
    }

    /**
     * Taps the view on the top window that shows exactly this text, as a finger would: the nearest
     * clickable view around the text takes it, else the list row it stands in goes to its list.
     */
    public boolean tap(String text) {
        View found = find(screen(), text);
        // Walks up from the found view through its parents; if nothing was found the loop ends at
        // once and tap returns false.
        for (View view = found; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.isClickable()) {
                return view.performClick();
            }
            // Reached only when no view below was clickable: the row's click goes to its
            // AdapterView with the row's position and item id.
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    private static View find(View view, String text) {
        // The first visible match in depth-first layout order is returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inside = find(((ViewGroup) view).getChildAt(i), text);
                if (inside != null) {
                    return inside;
                }
            }
        }
        return null;
    }

    /** Saves a PNG of the top window. */
    public void savePng(File file) throws Exception {
        View view = screen();
        // Math.max with 1 keeps the bitmap from having a zero size when the view has not been laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends the app as the phone would when it is closed: the activity, then the service. */
    public void stop() {
        // Activities already destroyed by deliver are skipped; end pauses and stops the others as
        // needed before destroying them.
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                end(controller);
            }
        }
        if (service != null) {
            service.onDestroy();
        }
        try {
            // set(null, null) clears a static field, so a later host in the same JVM does not see
            // this host's service.
            java.lang.reflect.Field bound = AppActivity.class.getDeclaredField("service");
            bound.setAccessible(true);
            bound.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The list that collects each media player the app creates (its shadow: source, state). */
    public static List<org.robolectric.shadows.ShadowMediaPlayer> mediaPlayers() {
        // A CopyOnWriteArrayList lets a test read the list while new players are being added to
        // it.
        List<org.robolectric.shadows.ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }
}
