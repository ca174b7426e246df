/*
 * Moves BaseApplication's clock offset with initBaseTime and resetClock and reads it back as
 * getAdjustedTime minus the system time.
 */
package ru.calbeto.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clock offset rules: parameter 4 (initBaseTime) sets an unset offset only; type 3 (resetClock) always. */
@RunWith(RobolectricTestRunner.class)
public class ServerClockTest {

    private static boolean offsetIs(long offset) {
        // The two clocks are read a moment apart, so a 1000 ms tolerance absorbs the gap.
        return Math.abs(BaseApplication.getInstance().getAdjustedTime() - System.currentTimeMillis() - offset) < 1000;
    }

    @Test
    public void theFirstOffsetHoldsUntilTheServerTimeResetsIt() {
        BaseApplication app = BaseApplication.getInstance();
        assertTrue(offsetIs(0));
        app.initBaseTime(60_000);
        assertTrue(offsetIs(60_000));
        app.initBaseTime(120_000);
        assertTrue(offsetIs(60_000));
        app.resetClock(-30_000);
        assertTrue(offsetIs(-30_000));
        // After resetting to 0 the offset counts as unset again, so the next initBaseTime takes
        // effect.
        app.resetClock(0);
        app.initBaseTime(90_000);
        assertTrue(offsetIs(90_000));
    }
}
