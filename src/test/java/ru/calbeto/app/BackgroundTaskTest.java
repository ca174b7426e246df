/*
 * Checks BackgroundTask in two ways: scheduled through TaskScheduler with a 600 ms delay, the task
 * must run exactly once and no sooner than 600 ms after being added; run directly with execute, a
 * throwing doWork must still leave the task done while the exception reaches the caller.
 */
package ru.calbeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BackgroundTaskTest {

    @Test
    public void runsOnceAfterItsDelayAndIsDoneEvenWhenWorkThrows() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        // A one-element array lets the anonymous subclass record the run time.
        final long[] ranAt = new long[1];
        long added = System.currentTimeMillis();
        BackgroundTask task = new BackgroundTask(600) {
            @Override
            protected void doWork() {
                ranAt[0] = System.currentTimeMillis();
                runs.incrementAndGet();
            }
        };
        TaskScheduler.getInstance().addTask(task);
        while (!task.isDone() && System.currentTimeMillis() - added < 5000) {
            Thread.sleep(20);
        }
        // a task left undone would run again within 600 ms plus one 500 ms tick
        Thread.sleep(1300);
        assertEquals(1, runs.get());
        assertTrue(ranAt[0] - added >= 600);

        BackgroundTask failing = new BackgroundTask(0) {
            @Override
            protected void doWork() {
                throw new IllegalStateException("work failed");
            }
        };
        try {
            // Called on the test thread, so the exception from doWork surfaces here instead of
            // inside the scheduler.
            failing.execute();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(failing.isDone());
        }
    }
}
