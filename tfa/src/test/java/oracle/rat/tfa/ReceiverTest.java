/*
 * Starts one receiver in its own JVM on a freshly installed home and drives it over SSL with
 * ReceiverClient, the way a collector would. start() must run first: it picks the port, installs
 * the home with collector c1, reads c1's key from the installer's output and decrypts the keystore
 * password from r.ssl.properties. Every test then opens its own connections to that one shared
 * process. The tests also share the receiver's index, so each one searches for its own marker
 * words (r5…, r6…, r7…, r8…) and does not pick up lines sent by another test.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.EncryptionUtil;

/**
 * The receiver as its users run it: a home made by stubs/install_tfa_home.sh, TFARMain started on
 * it in its own process, and a collector's client over SSL.
 */
class ReceiverTest {

    /**
     * Static, so one directory per class run: it holds the home, the receiver's console output and
     * the files the tests send or point at.
     */
    @TempDir
    static Path tmp;
    /**
     * key is c1's collector key as printed by the installer; jksPass opens receiver.jks on the
     * client side.
     */
    static String home, key, jksPass;
    static int port;
    /**
     * The single receiver process for all tests in the class; stop() destroys it.
     */
    static Process receiver;

    @BeforeAll
    static void start() throws Exception
    {
        // Chosen before installing so that the installer writes the same port that startReceiver
        // later waits on.
        port = TestHome.freePort();
        home = tmp.resolve("tfa_home").toString();
        // The installer takes the home, the port as text and the collector name; it fails the test
        // itself if the script exits non-zero.
        String out = TestHome.install(home, "" + port, "c1");
        // The key runs up to the first whitespace after "collector c1 key: ".
        Matcher m = Pattern.compile("collector c1 key: (\\S+)").matcher(out);
        // The installer's output is the failure message, so a missing key line shows what was
        // printed instead.
        assertTrue(m.find(), out);
        key = m.group(1);
        java.util.Properties ssl = new java.util.Properties();
        try (FileInputStream in = new FileInputStream(home + "/receiver/internal/r.ssl.properties"))
        {
            ssl.load(in);
        }
        // The keystore password is stored encrypted under serverKeyStorePass; the client needs it
        // in plain form.
        jksPass = EncryptionUtil.decrypt(ssl.getProperty("serverKeyStorePass"));
        // startReceiver returns only once a TCP connect to port succeeds, so no test races the
        // receiver's startup.
        receiver = TestHome.startReceiver(home, port, tmp.resolve("TFARMain-out.txt"));
    }

    @AfterAll
    static void stop()
    {
        // Null when start() failed before the process was created.
        if (receiver != null)
            receiver.destroy();
    }

    static ReceiverClient client() throws Exception
    {
        // A fresh connection that has not logged in, used for the handshake failure cases.
        return new ReceiverClient(port, home + "/receiver/receiver.jks", jksPass);
    }

    static ReceiverClient session() throws Exception
    {
        ReceiverClient c = client();
        // A successful login replies exactly "OK"; anything else fails the test here rather than
        // inside later commands.
        assertEquals("OK", c.login("c1", key));
        return c;
    }

    /** Asks jsonsearch until the query matches (the consumer indexes in the background). */
    static String searchUntilFound(ReceiverClient c, String query) throws Exception
    {
        String r = "";
        // At most 100 tries, 100 ms apart (about 10 s), stopping at the first reply that is not
        // empty and does not contain "count":0; if nothing matches by then, the last reply is
        // returned and the caller's assertion fails on it.
        for (int i = 0; i < 100 && (r.isEmpty() || r.contains("\"count\":0")); i++, Thread.sleep(100))
            r = c.ask("c1:jsonsearch:~query::" + query);
        return r;
    }

    /**
     * Sends text with transferdata, then returns the reply to a following getTFARunMode command.
     */
    static String sendData(ReceiverClient c, String source, String text) throws Exception
    {
        // The length header counts UTF-8 bytes, not characters, so non-ASCII text still gives the
        // receiver the exact payload size.
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        c.out.println("c1:transferdata:");
        // The header "source:length\n" and the payload go on the raw byte stream, not the line
        // writer.
        c.raw.write((source + ":" + b.length + "\n").getBytes(StandardCharsets.UTF_8));
        c.raw.write(b);
        c.raw.flush();
        // A correct "TFA_RUN_MODE" reply shows the receiver read exactly b.length bytes and is
        // back at reading commands; a short or long read would leave the stream out of step.
        return c.ask("c1:getTFARunMode");
    }

    // start: the configured port and keystore, the key file of a user other than root
    @Test
    void startListensOnConfiguredPortWithTheKeystore() throws Exception
    {
        try (ReceiverClient c = session())
        {
            assertEquals("CheckOK\n", c.ask("c1:checkTFAMain"));
        }
        // The receiver logs the port it bound to in log/receiver/trace.log under the home.
        assertTrue(Files.readString(Path.of(home, "log/receiver/trace.log")).contains("listening on port " + port));
    }

    @Test
    void nonRootUserWithoutKeyFileGetsMessageAndExitZero() throws Exception
    {
        // -Duser.name makes the receiver run as a user with no key file, so it prints the message
        // to its output file and exits instead of listening.
        Process p = TestHome.receiver(home, tmp.resolve("nokey.txt"), "-Duser.name=nokeyuser").start();
        // waitFor returns false if the process has not ended after 30 s.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertTrue(Files.readString(tmp.resolve("nokey.txt")).contains("User 'nokeyuser' does not have keys to run TFA"));
    }

    // the collector's authentication and its failure replies
    @Test
    void handshakeFailures() throws Exception
    {
        // Each failure case uses its own connection, so one rejected handshake cannot affect the
        // next; the expected texts, trailing spaces included, are compared exactly.
        try (ReceiverClient c = client())
        {
            // An unregistered collector name.
            assertEquals("FAILED - Collector not registered ", c.handshake("nobody", key, null, key));
        }
        try (ReceiverClient c = client())
        {
            // A registered name with a wrong session value, "guess".
            assertEquals("FAILED - Collector server session authetication failed", c.handshake("c1", key, "guess", key));
        }
        try (ReceiverClient c = client())
        {
            // A registered name whose key does not match the one it sends.
            assertEquals("FAILED - Collector key did not match", c.handshake("c1", key, null, "otherkey"));
        }
        try (ReceiverClient c = client())
        {
            // A first line that is not a valid key request.
            c.out.println("c1:randomkey");
            assertEquals("FAILED - Invalid request ", c.in.readLine());
        }
        try (ReceiverClient c = client())
        {
            // A normal command sent before any key exchange.
            c.out.println("c1:checkTFAMain");
            assertEquals("FAILED - Key expected to start Communication", c.in.readLine());
        }
    }

    // session commands
    @Test
    void sessionCommands() throws Exception
    {
        try (ReceiverClient c = session())
        {
            // Replies end in a status line: DONE for a known action, FAIL for an unknown one.
            assertEquals("TFA_RUN_MODE:receiver\nDONE\n", c.ask("c1:getTFARunMode"));
            assertEquals("Unknown Action received\nFAIL\n", c.ask("c1:nosuchaction"));
            // After Bye the receiver ends the session, so the next read hits end of stream and
            // returns null.
            assertEquals("Bye\n", c.ask("c1:Bye"));
            assertNull(c.in.readLine());
        }
    }

    // transferfile
    @Test
    void transferFileArrivesByteForByte() throws Exception
    {
        // A fixed seed gives the same 300000 bytes on every run, so a failure can be reproduced.
        byte[] data = new byte[300000];
        new Random(4).nextBytes(data);
        Path dir = tmp.resolve("landed");
        try (ReceiverClient c = session())
        {
            // The fields after transferfile are the target directory, the file name and the node.
            c.out.println("c1:transferfile:" + dir + ":blob.bin:node7");
            assertEquals("READY_TO_RECIVE_FILE", c.in.readLine());
            // After READY_TO_RECIVE_FILE the client sends the byte count on its own line, then
            // exactly that many raw bytes.
            c.raw.write((data.length + "\n").getBytes(StandardCharsets.UTF_8));
            c.raw.write(data);
            c.raw.flush();
            assertEquals("SUCCESS", c.in.readLine());
            assertEquals("TFA_RUN_MODE:receiver\nDONE\n", c.ask("c1:getTFARunMode"));
            // a target below a regular file cannot be opened: the payload is still read off the stream
            c.out.println("c1:transferfile:" + dir.resolve("blob.bin/sub") + ":x.txt");
            assertEquals("READY_TO_RECIVE_FILE", c.in.readLine());
            // The count 16 covers exactly "c1:checkTFAMain\n" (15 characters and a newline); if
            // the receiver did not consume it as payload it would run it as a command, and the
            // replies below would be out of step.
            c.raw.write("16\nc1:checkTFAMain\n".getBytes(StandardCharsets.UTF_8));
            c.raw.flush();
            // The reply is SUCCESS even though this target could not be written.
            assertEquals("SUCCESS", c.in.readLine());
            assertEquals("TFA_RUN_MODE:receiver\nDONE\n", c.ask("c1:getTFARunMode"));
        }
        // Checked after the session is closed; only the first transfer wrote blob.bin.
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("blob.bin")));
    }

    // transferdata, taken in by the consumer
    @Test
    void transferDataReachesTheDataIndex() throws Exception
    {
        try (ReceiverClient c = session())
        {
            String text = "ORA-00600 internal error r5marker\n" + "x".repeat(40000) + "\nr5end";
            assertEquals("TFA_RUN_MODE:receiver\nDONE\n", sendData(c, "node1/alert.log", text));
            String r = searchUntilFound(c, "r5marker");
            // transferdata entries are indexed under the source named in the header, with type
            // "data".
            assertTrue(r.contains("\"source\":\"node1/alert.log\",\"type\":\"data\""), r);
            assertTrue(r.contains("\"line\":1,\"text\":\"ORA-00600 internal error r5marker\""), r);
            assertTrue(searchUntilFound(c, "r5end").contains("\"line\":3,\"text\":\"r5end\"}"));
        }
    }

    // processcollection
    @Test
    void processCollectionMakesItsFilesSearchable() throws Exception
    {
        // For a directory, the source is the directory's own name followed by the file's path
        // inside it, here coll1/sub/a.log.
        Path coll = Files.createDirectories(tmp.resolve("coll1/sub"));
        Files.writeString(coll.resolve("a.log"), "first\nr6dir found here\n");
        File zip = tmp.resolve("coll2.zip").toFile();
        // For a zip, the source is the zip's file name followed by the entry's path, here
        // coll2.zip/node2/b.log.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip)))
        {
            z.putNextEntry(new ZipEntry("node2/b.log"));
            z.write("r6zip inside\n".getBytes(StandardCharsets.UTF_8));
        }
        try (ReceiverClient c = session())
        {
            // processcollection takes a path to either a directory or a zip file and answers DONE.
            assertEquals("DONE\n", c.ask("c1:processcollection:" + tmp.resolve("coll1")));
            assertEquals("DONE\n", c.ask("c1:processcollection:" + zip));
            assertTrue(searchUntilFound(c, "r6dir").contains("\"source\":\"coll1/sub/a.log\",\"type\":\"collection\""));
            assertTrue(searchUntilFound(c, "r6zip").contains("\"source\":\"coll2.zip/node2/b.log\""));
        }
    }

    // jsonsearch
    @Test
    void jsonSearchAnswersMatchesOfEachQueryAndNoneForNoMatch() throws Exception
    {
        try (ReceiverClient c = session())
        {
            sendData(c, "node3/crsd.log", "r7alpha disk offline\nr7beta \"quoted\" restart\nr7alpha disk online\n");
            // The upper-case query still finds both lower-case "r7alpha disk" lines, so matching
            // ignores case; the "r7beta" line does not match it.
            String a = searchUntilFound(c, "R7ALPHA disk");
            assertTrue(a.startsWith("{\"query\":\"R7ALPHA disk\",\"count\":2,"), a);
            assertTrue(a.contains("r7alpha disk offline") && a.contains("r7alpha disk online") && a.endsWith("]}\nDONE\n"), a);
            String b = searchUntilFound(c, "r7beta");
            // The double quotes in the line come back escaped as \" inside the JSON text.
            assertTrue(b.contains("\"count\":1,") && b.contains("\"text\":\"r7beta \\\"quoted\\\" restart\""), b);
            // With no match there is nothing to wait for, so this asks once and compares the whole
            // empty reply.
            assertEquals("{\"query\":\"r7nothing\",\"count\":0,\"results\":[]}\nDONE\n", c.ask("c1:jsonsearch:~query::r7nothing"));
        }
        // The metadata index sits under repository/receiver/<this host's
        // name>/index/metadataindex.
        String meta = Files.readString(Path.of(home, "repository/receiver", new Host().getHostname().trim(), "index/metadataindex/metadata.txt"));
        // (?s) lets .* cross lines; the row must hold the source, the type "data", one field not
        // checked, and a line count of 3.
        assertTrue(meta.matches("(?s).*\tnode3/crsd\\.log\tdata\t[^\t]*\t3\n.*"), meta);
    }

    // processbug
    @Test
    void processBugHandsTheFileToTheReceiver() throws Exception
    {
        Path bug = Files.writeString(tmp.resolve("bug.trc"), "trace of r8bug crash\n");
        try (ReceiverClient c = session())
        {
            // processbug takes ~key=value pairs; the nthreads value 42 shows up in the indexed
            // type "bug-42".
            assertEquals("DONE\n", c.ask("c1:processbug:~processbug=" + bug + "~nthreads=42"));
            assertTrue(searchUntilFound(c, "r8bug").contains("\"type\":\"bug-42\""));
        }
    }

    // admin commands
    @Test
    void adminCommandsChangeAndListWhatTheyName() throws Exception
    {
        try (ReceiverClient c = session())
        {
            // The fields after addcollectornode are name, port and key; the key is proved by the
            // login as c9 at the end.
            assertEquals("Collector c9 added\nDONE\n", c.ask("c1:addcollectornode:c9:7001:k9secret"));
            assertTrue(c.ask("c1:getcollectornodes").contains("c9\n"));
            assertEquals("Receiver r9 updated\nDONE\n", c.ask("c1:updaternodes:r9:6001"));
            String sync = c.ask("c1:syncreceivernodes");
            // Receivers are listed as host:port, this receiver's own port first and then r9.
            assertTrue(sync.contains(":" + port + "\nr9:6001\nDONE\n"), sync);
            assertTrue(c.ask("c1:printreceivers").endsWith("\nr9\nDONE\n"));
            String hosts = c.ask("c1:printhostsandport");
            assertTrue(hosts.contains("r9:6001\n") && hosts.contains("c9:7001\n"), hosts);
            assertTrue(c.ask("c1:printhosts").contains("\nr9\nc9\n"));
            assertEquals("Receiver r9 removed\nDONE\n", c.ask("c1:removereceiver:r9"));
            assertFalse(c.ask("c1:printreceivers").contains("r9"));
            // After the receiver update and removal that followed c9's addition, c9 is expected to
            // get updatereceivers twice and then NONE.
            assertEquals("updatereceivers\nDONE\n", c.ask("c1:getpollingthreadaction:c9"));
            assertEquals("updatereceivers\nDONE\n", c.ask("c1:getpollingthreadaction:c9"));
            assertEquals("NONE\nDONE\n", c.ask("c1:getpollingthreadaction:c9"));
        }
        try (ReceiverClient c = client())
        {
            // A new connection, because a key registered over the admin command must be accepted
            // for a fresh login.
            assertEquals("OK", c.login("c9", "k9secret"));
        }
    }

    // sendsysinfo and sendfiletor
    @Test
    void sysinfoAndFileToReceiverAnswerDone() throws Exception
    {
        try (ReceiverClient c = session())
        {
            // Both commands are checked only for their DONE reply.
            assertEquals("DONE\n", c.ask("c1:sendsysinfo:~node=node1~cluster_name=cl1"));
            assertEquals("DONE\n", c.ask("c1:sendfiletor:/tmp/x"));
        }
    }
}
