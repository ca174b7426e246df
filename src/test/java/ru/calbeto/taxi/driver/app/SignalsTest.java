/*
 * Runs the app as PhoneWithASoundFile, whose onCreate leaves an empty horn.ogg in the sounds
 * folder and names it as the message sound before the app starts. Signal 3, pushed twice, must
 * start exactly one player on that file. The "rows" push must play R.raw.accord, vibrate for 3000
 * ms and switch themes four times, each switch a new activity, ending on the starting theme. The
 * playing() overloads count players by resource id or by file, and themeChanges() counts theme
 * switches across the started activities.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.calbeto.taxi.driver.R;
import stub.DispatchServer;

/** H2: signals from the server play their sound (built in or a file, with the repeat guard), vibrate and flash the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignalsTest.PhoneWithASoundFile.class)
public class SignalsTest {

    /** The phone as the driver left it: a file in the sounds folder, chosen for the message signal under the settings list's key. */
    public static class PhoneWithASoundFile extends TaxiDriverApplication {
        /**
         * Static so the test can match players against the file the application made.
         */
        static File horn;

        @Override
        public void onCreate() {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            horn = new File(Environment.getExternalStorageDirectory(), SOUNDS_FOLDER + "horn.ogg");
            try {
                horn.getParentFile().mkdirs();
                new FileOutputStream(horn).close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Committed before super.onCreate so the app finds the choice when it starts.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getString(R.string.option_key__sound_st_message), horn.getName()).commit();
            super.onCreate();
        }
    }

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    private static long playing(List<ShadowMediaPlayer> players, int sound) {
        // Any state but ERROR counts, so a player that has already ended still counts.
        return players.stream().filter(p -> p.getSourceResId() == sound && p.getState() != ShadowMediaPlayer.State.ERROR).count();
    }

    private static long playing(List<ShadowMediaPlayer> players, File file) {
        // Only a STARTED player counts, so a file player that has stopped or ended does not.
        return players.stream().filter(p -> DataSource.toDataSource(file.getPath()).equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.STARTED).count();
    }

    /** How often the theme changes along the activities started from index from on. */
    private int themeChanges(int from, int theme) {
        // Starting from theme A, activities themed B, A, B, A give 4 changes; a new activity in
        // the current theme adds none.
        int changes = 0;
        for (int i = from; i < host.activities.size(); i++) {
            int next = host.activities.get(i).get().getThemeResId();
            changes += next != theme ? 1 : 0;
            theme = next;
        }
        return changes;
    }

    @Test
    public void serverSignalsPlayTheirSoundVibrateAndFlash() throws Exception {
        List<ShadowMediaPlayer> players = AppHost.mediaPlayers();
        server = AppHost.server();
        host = new AppHost(server);
        assertTrue(host.online());

        // Field 255 of a packet names the signal: 3 (message) plays the chosen file; the same signal
        // again within 5 s stays silent.
        server.push("menu 3");
        server.push("menu 3");
        // A single STARTED player on the file after two pushes shows that the second was silenced.
        assertTrue(host.runUntil(() -> playing(players, PhoneWithASoundFile.horn) == 1, 10000));

        // The new-order flag: signal 1 plays its default sound, accord, vibrates 3 s and flashes the
        // screen 3 times (other theme, back, other theme, then the theme restored). Each switch
        // starts the activity anew; so do the screens the packets bring, in the theme of the moment.
        int theme = host.top().getThemeResId();
        // Activities started from here on are the ones themeChanges counts.
        int before = host.activities.size();
        server.push("rows");
        assertTrue(host.runUntil(() -> playing(players, R.raw.accord) == 1, 10000));
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(host.runUntil(() -> shadowOf(vibrator).getMilliseconds() == 3000, 5000));
        // Four switches and the starting theme on top again mean three flashes and the restore.
        assertTrue(host.runUntil(() -> themeChanges(before, theme) == 4 && host.top().getThemeResId() == theme, 30000));
        // There are only two players, the horn and the accord; the repeated signal made none.
        assertEquals(2, players.size());
        // The sounds play to their end (half a second each), and each player is let go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }
}
