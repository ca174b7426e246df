/*
 * Checks two Logger rules in one run against the emulated external storage. A regular file in the
 * log folder's place makes the next info call set Logger.enabled to false. A log.txt one byte over
 * 5 MB is then moved to a separate .log file, and a fresh log.txt begins. Logger.enabled is static
 * and is set to true by hand before each call.
 */
package ru.calbeto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calbeto.app.BaseApplication;

/** M2's rules: a log.txt over 5 MB is set aside when the log opens; a log that cannot open switches logging off. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void anUnopenableLogSwitchesLoggingOffAndALogOver5MbIsSetAside() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), BaseApplication.getStorageDir());
        // A file stands where the log folder belongs.
        dir.getParentFile().mkdirs();
        // A single byte is enough: the path now exists as a file, so no directory can be made
        // there.
        Files.write(dir.toPath(), new byte[] {1});
        Logger.enabled = true;
        Logger.info("lost");
        assertFalse(Logger.enabled);

        dir.delete();
        dir.mkdirs();
        File log = new File(dir, "log.txt");
        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            // 5 * 1024 * 1024 + 1 is 5242881 bytes, one over the limit; the length check below
            // shows the old file was moved whole, not trimmed.
            big.setLength(5 * 1024 * 1024 + 1);
        }
        Logger.enabled = true;
        Logger.info("kept");
        File[] aside = dir.listFiles((d, name) -> name.endsWith(".log"));
        assertEquals(1, aside.length);
        assertEquals(5 * 1024 * 1024 + 1, aside[0].length());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The new log.txt holds the start line and ends with the entry just written, formatted as
        // level, colon, message and newline.
        assertTrue(text.contains("Программа запущена"));
        assertTrue(text.endsWith("info: kept\n"));
    }
}
