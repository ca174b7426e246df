/*
 * Checks the day/night theme. The test server sets night to start at the current hour and minute
 * and day to start twelve hours later, so night is due as soon as the app is online. A stored
 * KEY_85 of -1 makes the first activity open in the day theme. menuItem then builds the top
 * activity's options menu and clicks an item by its title to switch the theme back.
 */
package ru.calbeto.taxi.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import ru.calbeto.taxi.driver.R;
import stub.DispatchServer;

/** H3: the day/night theme from KEY_85, the automatic switch at the packed times and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class DayNightThemeTest {

    private DispatchServer server;
    private AppHost host;

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    /**
     * Builds a fresh menu from the top activity and clicks the first item whose title matches; it
     * returns false if none matches.
     */
    private boolean menuItem(String title) {
        RoboMenu menu = new RoboMenu(host.top());
        host.top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(host.top()).clickMenuItem(menu.getItem(i).getItemId());
                return true;
            }
        }
        return false;
    }

    @Test
    public void themeFollowsTheSettingTheNightTimeAndTheMenu() throws Exception {
        // Night begins this minute; day at the opposite hour.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        server = new DispatchServer(0, AppHost.LOGIN, AppHost.PASSWORD);
        server.setOutput(null);
        // (hour + 12) % 24 wraps past midnight: at 20:05, night starts at 20:05 and day at 8:05.
        server.setDayNight(new int[]{hour, minute}, new int[]{(hour + 12) % 24, minute});
        server.start();
        host = new AppHost(server);
        // commit writes the value before returning, so it is stored before online() is called.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("KEY_85", "-1").commit();

        // KEY_85 = -1: the app opens in the day theme; once logged on, the parameters switch it by
        // the clock: night has begun.
        assertTrue(host.online());
        // The first activity opened before the parameters arrived, so it keeps the day theme.
        assertEquals(R.style.AppTheme_Day, host.activities.get(0).get().getThemeResId());
        // Both the night theme and the online text must hold on the same pass.
        assertTrue(host.runUntil(() -> host.top().getThemeResId() == R.style.AppTheme_Night && host.showsText("Go online", 0), 30000));

        // The options menu's day item brings the day theme back.
        assertTrue(menuItem("Дневная тема"));
        assertTrue(host.runUntil(() -> host.top().getThemeResId() == R.style.AppTheme_Day && host.showsText("Go online", 0), 10000));
    }
}
