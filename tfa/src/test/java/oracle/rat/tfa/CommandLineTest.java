/*
 * Calls the command handler directly with a temporary home per test and checks its replies and the
 * files it writes: the collector key store and the receiver's action queue. A null writer gives
 * the bare return value; lastButDone passes a writer and requires the return value DONE.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.util.EncryptionUtil;

/** The rules of the admin commands, run in this process against a home of its own. */
class CommandLineTest {

    @TempDir
    Path home;

    String run(String msg)
    {
        // With a null writer only the return value is seen.
        return CommandLine.processCommandFromReceiver(null, msg, home.toString(), "-1");
    }

    @Test
    void collectorKeysAreStoredEncryptedAndReplacedOnReAdd() throws Exception
    {
        assertNull(run("c:getcollectorkey:cA"));
        run("c:addcollectornode:cA:7001:first");
        run("c:addcollectornode:cA:7002:second");
        // Re-adding cA replaced its key: the file holds one line, not in clear text, and the
        // reply's second colon-field decrypts to the new key.
        String stored = run("c:getcollectorkey:cA");
        assertEquals("second", EncryptionUtil.decrypt(stored.split(":")[1]));
        assertFalse(Files.readString(home.resolve("internal/rcollectorkey.store")).contains("second"));
        assertEquals(1, Files.readAllLines(home.resolve("internal/rcollectorkey.store")).size());
        // A missing key field is refused with a usage line and stores nothing for cB.
        assertEquals("FAILED - usage addcollectornode:<name>:<port>:<key>", lastButDone("c:addcollectornode:cB:7003"));
        assertNull(run("c:getcollectorkey:cB"));
        assertNull(run("c:nosuchcommand"));
    }

    @Test
    void actionsAreQueuedForEachCollectorOnlyForRealChanges() throws Exception
    {
        run("c:addcollectornode:cA:7001:ka");
        run("c:addcollectornode:cB:7001:kb");
        Path actions = home.resolve("receiver/internal/actions.txt");
        assertEquals("Receiver rX not found", lastButDone("c:removereceiver:rX"));
        assertEquals("FAILED - usage updaternodes:<name>:<port>", lastButDone("c:updaternodes:rX"));
        // Neither an unknown receiver nor a usage error queues an action.
        assertFalse(Files.exists(actions));
        run("c:updaternodes:rX:6001");
        // A real update queues updatereceivers for each stored collector, in the order they were
        // added.
        assertEquals(List.of("cA:updatereceivers", "cB:updatereceivers"), Files.readAllLines(actions));
    }

    /** The reply line before DONE. */
    String lastButDone(String msg)
    {
        StringWriter w = new StringWriter();
        assertEquals("DONE", CommandLine.processCommandFromReceiver(new PrintWriter(w, true), msg, home.toString(), "-1"));
        // DONE is returned rather than written, so the writer's last line is the reply before it;
        // \\R splits on any line break.
        String[] lines = w.toString().split("\\R");
        return lines[lines.length - 1];
    }
}
