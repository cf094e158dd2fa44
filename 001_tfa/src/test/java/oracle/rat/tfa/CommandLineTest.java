package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.util.EncryptionUtil;

/** The rules of the admin commands, run in this process against a home of its own. */
class CommandLineTest {

    @TempDir
    Path home;

    String run(String msg)
    {
        return CommandLine.processCommandFromReceiver(null, msg, home.toString(), "-1");
    }

    @Test
    void replyLinesGoToTheWriterAndTheLastIsReturned()
    {
        CommandLine.hostname = "recv0";
        run("c:addcollectornode:cA:7001:ka");
        StringWriter w = new StringWriter();
        assertEquals("DONE", CommandLine.processCommandFromReceiver(new PrintWriter(w, true), "c:printhostsandport", home.toString(), "-1"));
        assertEquals("recv0:5000\ncA:7001\n", w.toString().replace("\r", ""));
        assertNull(run("c:nosuchcommand"));
    }

    @Test
    void collectorKeysAreStoredEncryptedAndReplacedOnReAdd() throws Exception
    {
        assertNull(run("c:getcollectorkey:cA"));
        run("c:addcollectornode:cA:7001:first");
        run("c:addcollectornode:cA:7002:second");
        String stored = run("c:getcollectorkey:cA");
        assertEquals("second", EncryptionUtil.decrypt(stored.split(":")[1]));
        assertFalse(Files.readString(home.resolve("internal/rcollectorkey.store")).contains("second"));
        assertEquals(1, Files.readAllLines(home.resolve("internal/rcollectorkey.store")).size());
        assertEquals("FAILED - usage addcollectornode:<name>:<port>:<key>", lastButDone("c:addcollectornode:cB:7003"));
        assertNull(run("c:getcollectorkey:cB"));
    }

    @Test
    void actionsAreQueuedPerCollectorOldestFirstOnlyForRealChanges()
    {
        run("c:addcollectornode:cA:7001:ka");
        run("c:addcollectornode:cB:7001:kb");
        assertEquals("Receiver rX not found", lastButDone("c:removereceiver:rX"));
        assertEquals("FAILED - usage updaternodes:<name>:<port>", lastButDone("c:updaternodes:rX"));
        assertEquals("NONE", lastButDone("c:getpollingthreadaction:cA"));
        run("c:updaternodes:rX:6001");
        assertEquals("updatereceivers", lastButDone("c:getpollingthreadaction:cA"));
        assertEquals("NONE", lastButDone("c:getpollingthreadaction:cA"));
        assertEquals("updatereceivers", lastButDone("c:getpollingthreadaction:cB"));
    }

    /** The reply line before DONE. */
    String lastButDone(String msg)
    {
        StringWriter w = new StringWriter();
        assertEquals("DONE", CommandLine.processCommandFromReceiver(new PrintWriter(w, true), msg, home.toString(), "-1"));
        String[] lines = w.toString().split("\\R");
        return lines[lines.length - 1];
    }
}
