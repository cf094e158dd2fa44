/*
 * Runs the collector's background threads against real files, a real store and a receiver process,
 * and checks what they leave behind: queued actions consumed, data in the receiver's index, hosts
 * stored or removed, port mappings and broadcast lines. The receiver home, its port and process
 * are set up once for the class and shared, so tests that change files there remove them again.
 * Threads are stopped only while they sleep, and the store of one home is closed before the next
 * is loaded.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.rat.tfa.TestHome.waitFor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * The collector's threads (polling, adding nodes, broadcasting, cell discovery) and the rules they
 * rest on, each test on its own copy of a collector home laid out by stubs/install_tfa_home.sh; the
 * polling thread talks to a receiver (TFARMain) in its own process.
 */
class CollectorTest {

    /**
     * One directory for the whole class: r is the receiver home, c the template, c1, c2, … the
     * per-test homes.
     */
    @TempDir
    static Path tmp;
    static Path template;
    static String rhome, host = new Host().getHostname().trim();
    /**
     * homes counts the copies made so far and names each new one.
     */
    static int rport, homes;
    /**
     * Started by the first test that needs it and kept for the rest of the class.
     */
    static Process receiver;
    Path home;

    @BeforeAll
    static void install() throws Exception
    {
        // The receiver port is chosen once and the template installed against it, so every copy
        // talks to the same receiver.
        rport = TestHome.freePort();
        rhome = tmp.resolve("r").toString();
        template = tmp.resolve("c");
        TestHome.install(rhome, "" + rport, host, template.toString());
    }

    @AfterAll
    static void stop()
    {
        if (receiver != null)
            receiver.destroy();
        DbManager.getInstance().closeConnections();
    }

    /** A fresh copy of the collector home, loaded as TFAMain loads it, with a free TFA port. */
    @BeforeEach
    void load() throws Exception
    {
        // A non-null tfaHome means an earlier test opened a store, which has to be closed before
        // another home is loaded.
        if (Properties.tfaHome != null)
            DbManager.getInstance().closeConnections();
        home = tmp.resolve("c" + (++homes));
        // A non-zero exit of cp -r fails the test before anything is loaded.
        assertEquals(0, new ProcessBuilder("cp", "-r", template.toString(), home.toString()).start().waitFor());
        Properties.getInstance(home.toString());
        // Set after getInstance, so it points into this copy whatever loading set.
        Properties.crsHome = home + "/crs_home";
        Properties.setSysLogFile(home + "/log/syserror.log");
        // A new TFA port per test keeps a listener or LineServer of an earlier test from answering
        // here.
        Global.setSocketPort(TestHome.freePort());
        Global.master_node = host;
        // An earlier stopPolling leaves keeprunning false.
        TFAPollingThread.keeprunning = true;
        TFAMain.loadCollector();
    }

    // the polling thread and the actions it carries out

    @Test
    void masterPollsQueuedActionAndCarriesItOutNonMasterDoesNot() throws Exception
    {
        startReceiver();
        // A stale receiver record shows whether updatereceivers ran, since that replaces the
        // stored receivers.
        TFAReceiverManager.addReceiver(host, "stale", 5, "k");
        Path actions = Path.of(rhome, "receiver", "internal", "actions.txt");
        Files.writeString(actions, host + ":updatereceivers\n");
        // As a non-master the thread must leave the queued line in place after 1.5 s of polling.
        Global.master_node = "othernode";
        Thread t = poll();
        Thread.sleep(1500);
        stopPolling(t);
        assertEquals(List.of(host + ":updatereceivers"), Files.readAllLines(actions));
        Global.master_node = host;
        t = poll();
        // As master it carries out updatereceivers: stale is gone, only this host remains, and the
        // line is removed from the queue.
        waitFor(() -> receivers().equals(List.of(host)));
        stopPolling(t);
        assertEquals(List.of(), Files.readAllLines(actions));
    }

    @Test
    void producerSendsAppendedDataOnlyWhileStarted() throws Exception
    {
        startReceiver();
        Path log = home.resolve("app.log");
        Files.writeString(log, "before\n");
        // Registered as a file to scan; its line written before the monitor starts is never sent.
        new ScanFileEntity(log.toString()).store();
        TFAPollingThread pt = new TFAPollingThread();
        // the monitor is started once: nothing says it already runs, at trace level 3
        int level = Global.getTraceLevel();
        // stdout is captured at trace level 3 and restored in finally, so a failure cannot leave
        // later tests writing into the buffer.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        Global.setTraceLevel(3);
        try
        {
            pt.process_action("resetoosmonitor");
            Thread.sleep(1000);
        }
        finally
        {
            System.setOut(stdout);
            Global.setTraceLevel(level);
        }
        assertFalse(out.toString().contains("already running"), out.toString());
        append(log, "alpha_token\n");
        // While the producer runs, appended lines reach the receiver's data index.
        waitFor(() -> indexed("alpha_token"));
        pt.process_action("stopproducer");
        append(log, "beta_token\n");
        // 2.5 s with the producer stopped; beta_token must not be indexed yet.
        Thread.sleep(2500);
        assertFalse(indexed("beta_token"));
        pt.process_action("startmonitor");
        Thread.sleep(1500);
        append(log, "gamma_token\n");
        waitFor(() -> indexed("gamma_token"));
        // After startmonitor the lines appended while stopped are sent too, but the content
        // present before the first start never is.
        assertTrue(indexed("beta_token"));
        assertFalse(indexed("before"));
        // Stops the producer so it does not keep sending after the test.
        pt.process_action("stopproducer");
    }

    @Test
    void peerCarriesOutTheMastersProducerBroadcasts() throws Exception
    {
        startReceiver();
        // The listener on this host's TFA port takes the lines peer() sends as if from another
        // node.
        TFAMain.startListener();
        Path log = home.resolve("peer.log");
        Files.writeString(log, "before\n");
        new ScanFileEntity(log.toString()).store();
        peer("othernode:resetoosmonitor:othernode");
        append(log, "peer_alpha\n");
        waitFor(() -> indexed("peer_alpha"));
        peer("othernode:stopproducer:othernode");
        // peer() returns only after the listener closed the connection, so the flag is already set
        // when read.
        assertEquals(false, RGlobal.kvBool.get("r.send.data.realtime"));
        append(log, "peer_beta\n");
        Thread.sleep(2500);
        assertFalse(indexed("peer_beta"));
        peer("othernode:startmonitor:othernode");
        append(log, "peer_gamma\n");
        waitFor(() -> indexed("peer_gamma"));
        peer("othernode:stopproducer:othernode");
    }

    @Test
    void firstMatchingActionWins() throws Exception
    {
        // The flag starts true so each line's effect shows as a change of r.send.data.realtime.
        ConfigManager.set("r.send.data.realtime", "true", "BOOLEAN");
        // A line naming two actions carries out one: stopproducer is chosen over startmonitor.
        new TFAPollingThread().process_action("startmonitor stopproducer");
        assertEquals(false, RGlobal.kvBool.get("r.send.data.realtime"));
        // resetoosmonitor is not carried out alongside removecollector, so the flag stays false.
        new TFAPollingThread().process_action("removecollector resetoosmonitor");
        assertEquals(false, RGlobal.kvBool.get("r.send.data.realtime"));
        new TFAPollingThread().process_action("resetoosmonitor");
        assertEquals(true, RGlobal.kvBool.get("r.send.data.realtime"));
        // Stops what resetoosmonitor started.
        new TFAPollingThread().process_action("stopproducer");
    }

    @Test
    void updateReceiversTakesTheKeyOfTheFirstLineStartingWithTheName() throws Exception
    {
        // Keys are matched by line prefix: the <host>x line comes first and wins over the exact
        // <host> line; other is skipped.
        Files.writeString(home.resolve("internal/rcollectorkey.store"), "other=K0\n" + host + "x=K1\n" + host + "=K2\n");
        new TFAPollingThread().process_action("updatereceivers");
        assertEquals("K1", new TFAReceiverDA().pIdx.get(host).getAttr("key"));
        // The port comes from the home, which was installed against rport.
        assertEquals(rport, new TFAReceiverDA().pIdx.get(host).getAttrI("port"));
    }

    @Test
    void updateReceiversThatCannotDeleteReturnsSoPollingGoesOn() throws Exception
    {
        TFAReceiverManager.addReceiver(host, "stale", 5, "k");
        // The held lock on stale makes its delete fail after the lock timeout; the test passes
        // only if process_action returns.
        Transaction txn = hold(new TFAReceiverDA().pIdx, "stale");
        try
        {
            new TFAPollingThread().process_action("updatereceivers");
        }
        finally
        {
            // Aborting releases the lock before receivers() reads the index.
            txn.abort();
        }
        assertTrue(receivers().contains("stale"));
    }

    @Test
    void installerRegistersThePairedCollector() throws Exception
    {
        Path dir = Path.of(rhome, "receiver", "internal");
        // Run as the receiver home's command handler, with no reply writer.
        CommandLine.processCommandFromReceiver(null, host + ":updaternodes:recv9:6199", rhome, "-1");
        // updaternodes records the paired collector at port 5001 and queues updatereceivers for
        // it.
        assertEquals(List.of(host + ":5001"), Files.readAllLines(dir.resolve("collectors.txt")));
        assertEquals(List.of(host + ":updatereceivers"), Files.readAllLines(dir.resolve("actions.txt")));
        // rhome is shared by the class, so these files are removed for the tests that follow.
        Files.delete(dir.resolve("actions.txt"));
        Files.delete(dir.resolve("receivers.txt"));
    }

    // adding the cluster's nodes

    @Test
    void addNodesFirstPass() throws Exception
    {
        // The listener answers on the TFA port, so localhost is reachable and gets a port mapping.
        TFAMain.startListener();
        // names the cluster prints with capitals are held in lower case
        nodes(host, "localhost", "silentnode.invalid", "silent2.invalid", "Kept -f", "Live");
        // gone is not listed by the cluster and is removed and recorded; kept and live are listed
        // and stay.
        TFAHostManager.addHost("gone", "", "", "");
        TFAHostManager.addHost("kept", "", "", "");
        TFAHostManager.addHost("live", "", "", "");
        pass();
        // The .invalid names never resolve and are not added; of "Kept -f" only the lower-cased
        // name is kept.
        assertEquals(sorted("kept", "live", "localhost", host), TFAHost.getHostsInTFA());
        assertEquals(List.of("gone"), Files.readAllLines(Path.of(Properties.removedHostsFile)));
        assertTrue(portMapping().contains("localhost=" + Global.getSocketPort()));
    }

    @Test
    void removedHostIsNotAddedAgain() throws Exception
    {
        TFAMain.startListener();
        nodes(host, "localhost");
        // localhost answers, but as a removed host it is left out.
        Files.writeString(Path.of(Properties.removedHostsFile), "localhost\n");
        pass();
        assertEquals(List.of(host), TFAHost.getHostsInTFA());
    }

    @Test
    void failedPassStillSleepsTillTheNext() throws Exception
    {
        nodes(host);
        TFAHostManager.addHost("gone", "", "", "");
        // its delete fails on every pass; pass() waits for the sleep
        Transaction txn = hold(new TFAHostDA().pIdx, "gone");
        try
        {
            pass();
        }
        finally
        {
            txn.abort();
        }
    }

    @Test
    void hashMismatchWithdrawsThePortMapping() throws Exception
    {
        // A peer on the TFA port that answers gethashkey with a key that is not this cluster's.
        try (LineServer s = new LineServer("another cluster"))
        {
            nodes(host, "localhost");
            pass();
            // The pass asked localhost for its hash key, naming this host.
            assertTrue(s.lines.contains(host + ":gethashkey:"));
        }
        // After the mismatch only this host's mapping is left, the one from the installed home.
        assertEquals(List.of(host + "=" + rport), portMapping());
        // olsnodes still lists it and its port answers: it is added all the same
        assertEquals(sorted("localhost", host), TFAHost.getHostsInTFA());
    }

    @Test
    void nodeListFromOlsnodesElseCrsconfigParams() throws Exception
    {
        Path crs = Path.of(Properties.crsHome);
        // Only NODELIST is read from this file; NODE_NAME_LIST is ignored.
        Files.writeString(crs.resolve("crs/install/crsconfig_params"), "OTHER=1\nNODELIST=NodeC,noded\nNODE_NAME_LIST=e\n");
        AddNodesThread t = new AddNodesThread();
        nodes("NodeA", "nodeb");
        t.setClusterNodes();
        // Names from the node list are lower-cased.
        assertEquals(Set.of("nodea", "nodeb"), t.getClusterNodes());
        // Without olsnodes.txt the list falls back to crsconfig_params.
        Files.delete(crs.resolve("olsnodes.txt"));
        t.setClusterNodes();
        assertEquals(Set.of("nodec", "noded"), t.getClusterNodes());
        nodes("NodeA");
        // With the stack reported offline the params file is used although olsnodes.txt exists
        // again.
        Files.writeString(crs.resolve("crs.state"), "offline\n");
        t.setClusterNodes();
        assertEquals(Set.of("nodec", "noded"), t.getClusterNodes());
        Files.writeString(crs.resolve("crs.state"), "online\n");
        // With bin/olsnodes gone, the params file is used again.
        Files.delete(crs.resolve("bin/olsnodes"));
        t.setClusterNodes();
        assertEquals(Set.of("nodec", "noded"), t.getClusterNodes());
    }

    @Test
    void odaWithoutGiStopsAtOnce() throws Exception
    {
        // nodeType is static; finally resets it so later tests see a plain node.
        Properties.nodeType = "ODA";
        try
        {
            AddNodesThread t = new AddNodesThread();
            t.start();
            // The thread must end on its own within 3 s.
            t.join(3000);
            assertFalse(t.isAlive());
        }
        finally
        {
            Properties.nodeType = "";
        }
    }

    // broadcasting

    @Test
    void broadcastReachesEveryStoredPeerButThisHost() throws Exception
    {
        // localhost is stored as a peer host and as a receiver; the LineServer collects what both
        // broadcasts send it.
        TFAHostManager.addHost("localhost", "", "", "");
        TFAReceiverManager.addReceiver(host, "localhost", 1, "k");
        try (LineServer s = new LineServer(null))
        {
            new BroadcastMessage("me:hello:collectors").broadcast();
            new BroadcastMessage("me:hello:receivers", "receiver").broadcast();
            // The extra 500 ms lets a duplicate or a line to this host arrive before the exact
            // list is compared.
            waitFor(() -> s.lines.size() >= 2);
            Thread.sleep(500);
            assertEquals(List.of("me:hello:collectors", "me:hello:receivers"), s.lines);
        }
    }

    // cell discovery

    @Test
    void cellDiscoveryWaitsWhenNotConfiguredAndOnlyLogsWhenConfigured() throws Exception
    {
        CellDiscoveryThread t = new CellDiscoveryThread();
        // Without the configured marker the thread keeps waiting; it is still alive after 0.5 s
        // and ends only on interrupt.
        t.start();
        Thread.sleep(500);
        assertTrue(t.isAlive());
        t.interrupt();
        t.join(3000);
        assertFalse(Properties.isExadataConfigured());
        Files.writeString(home.resolve("internal/cells.configured"), "yes\n");
        // run() on this thread, so the log is complete when read.
        new CellDiscoveryThread().run();
        assertTrue(Files.readString(Path.of(Properties.sysLogFile)).contains("already configured with Storage Cells"));
    }

    // helpers

    static void startReceiver() throws Exception
    {
        // Started once for the class; stop() destroys it.
        if (receiver == null)
            receiver = TestHome.startReceiver(rhome, rport, tmp.resolve("receiver.out"));
    }

    static Thread poll()
    {
        // Set before start so the new thread does not leave its loop at once.
        TFAPollingThread.keeprunning = true;
        Thread t = new Thread(new TFAPollingThread());
        t.start();
        return t;
    }

    static void stopPolling(Thread t) throws Exception
    {
        TFAPollingThread.keeprunning = false;
        // interrupt only its sleep: an interrupt inside a store write closes the JE environment
        waitFor(() -> { StackTraceElement[] st = t.getStackTrace(); return !t.isAlive() || st.length > 0 && st[0].getMethodName().equals("sleep"); });
        t.interrupt();
        t.join(10000);
    }

    /** One pass of AddNodesThread: it ends when the thread sleeps till the next. */
    static void pass() throws Exception
    {
        AddNodesThread t = new AddNodesThread();
        t.start();
        waitFor(() -> {
            StackTraceElement[] st = t.getStackTrace();
            return t.getState() == Thread.State.TIMED_WAITING && st.length > 0 && st[0].getMethodName().startsWith("sleep");
        });
        // Interrupting the sleep lets the thread go; join waits at most 5 s.
        t.interrupt();
        t.join(5000);
    }

    /** Reads key in a transaction that holds it till it ends: a write of key fails after the lock timeout. */
    static Transaction hold(PrimaryIndex<String, ?> index, String key)
    {
        // The read in this transaction locks key until the caller commits or aborts.
        Transaction txn = DbManager.getInstance().getEntityStore().getEnvironment().beginTransaction(null, null);
        index.get(txn, key, LockMode.DEFAULT);
        return txn;
    }

    List<String> receivers()
    {
        List<String> l = new ArrayList<String>();
        // try-with-resources closes the cursor even when adding fails.
        try (EntityCursor<String> c = new TFAReceiverDA().pIdx.keys())
        {
            c.forEach(l::add);
        }
        return l;
    }

    void nodes(String... lines) throws Exception
    {
        // Each argument is one line of the node list the cluster reports.
        Files.write(Path.of(Properties.crsHome, "olsnodes.txt"), List.of(lines));
    }

    static List<String> sorted(String... s)
    {
        // The expected names are sorted so they compare against getHostsInTFA's order.
        List<String> l = new ArrayList<String>(List.of(s));
        Collections.sort(l);
        return l;
    }

    static List<String> portMapping() throws Exception
    {
        return Files.readAllLines(Path.of(Properties.portMappingFile));
    }

    static void append(Path f, String s) throws Exception
    {
        Files.writeString(f, s, StandardOpenOption.APPEND);
    }

    /** Sends line to this host's TFA port as another host does; returns once the listener closed. */
    static void peer(String line) throws Exception
    {
        // Trusts the collector trust store, as a peer host does.
        try (SSLSocket s = SocketManager.getSecureSocketConnection("localhost", Global.getSocketPort(), Properties.trustStore,
                                                                   Properties.trustStorePassword))
        {
            new PrintWriter(s.getOutputStream(), true).println(line);
            // Blocks until the listener writes or closes; -1 at close.
            s.getInputStream().read();
        }
    }

    static boolean indexed(String token) throws Exception
    {
        // The receiver keeps a data index per collector host under its repository.
        File dir = new File(rhome + "/repository/receiver/" + host + "/index/dataindex");
        // False until data has reached the receiver.
        if (!dir.isDirectory())
            return false;
        try (Stream<Path> files = Files.list(dir.toPath()))
        {
            for (Path p : (Iterable<Path>) files::iterator)
                if (Files.readString(p).contains(token))
                    return true;
        }
        return false;
    }

    /** A peer on the TFA port: records the line of each connection, answers gethashkey with hashKey. */
    static class LineServer implements AutoCloseable {

        /**
         * Synchronized: the accept thread adds while the test thread reads.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        final ServerSocket server;

        LineServer(String hashKey) throws Exception
        {
            // The trust store serves as key store, so the collector's client trusts the
            // certificate this server presents.
            char[] pass = Properties.trustStorePassword.toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(Properties.trustStore))
            {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            // Binds the current test's TFA port, in place of this host's listener.
            server = ctx.getServerSocketFactory().createServerSocket(Global.getSocketPort());
            new Thread(() -> {
                // Serves one connection at a time; close() makes accept throw, and the loop then
                // ends.
                while (!server.isClosed())
                {
                    try (Socket s = server.accept())
                    {
                        // Only the first line of each connection is recorded.
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                        if (line != null)
                            lines.add(line);
                        if (line != null && line.contains(":gethashkey:"))
                            new PrintWriter(s.getOutputStream(), true).println(hashKey + "\nDONE");
                    }
                    catch (Exception e)
                    {
                        // a probe that sent nothing, or the server closed
                    }
                }
            }).start();
        }

        public void close() throws Exception
        {
            // The blocked accept throws, so the accept thread ends.
            server.close();
        }
    }
}
