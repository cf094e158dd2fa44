/*
 * Sets the log limits to 10 bytes and 2 files, then writes four texts to trace.log in turn,
 * rotating after each one. Tracing it through: "first run of text" (17 bytes) moves to .1; "small"
 * (5 bytes) stays in place; "second run of text" overwrites it, then .1 moves to .2 and the log to
 * .1; the third text pushes the first one out. The limits are static, so they are restored in
 * finally for other tests.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;

class TFALogMonitorThreadTest {

    @Test
    void logPastTheSizeMovesOnAndThoseBeyondTheCountGo(@TempDir Path dir) throws Exception
    {
        int size = Global.getMaxLogSize(), count = Global.getMaxLogCount();
        Global.setMaxLogSize(10);
        Global.setMaxLogCount(2);
        try
        {
            String log = dir.resolve("trace.log").toString();
            // Files.writeString replaces the file each time, so "small" is lost when the second
            // text is written.
            for (String text : new String[] { "first run of text", "small", "second run of text", "third run of text" })
            {
                Files.writeString(Path.of(log), text);
                TFALogMonitorThread.rotate(log);
            }
            assertFalse(Files.exists(Path.of(log)));
            assertEquals("third run of text", Files.readString(Path.of(log + ".1")));
            assertEquals("second run of text", Files.readString(Path.of(log + ".2")));
            assertFalse(Files.exists(Path.of(log + ".3")));
        }
        finally
        {
            Global.setMaxLogSize(size);
            Global.setMaxLogCount(count);
        }
    }
}
