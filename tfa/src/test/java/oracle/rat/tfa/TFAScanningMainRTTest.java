/*
 * Tests the real-time scanner, the instance monitor and the scanner's own main against this
 * class's TestHome home and database. InstanceMonitor.instances is a static set shared by all
 * three tests: the scanner reads it to decide which instance's alert log to tail, the monitor
 * fills it from running pmon processes, and each test clears it afterwards so the next test starts
 * from its own set. Files are marked for scanning with TFAMain.markForScanning, and the results
 * are read back from the store.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.handleAlertDbGeneralError;
import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.singletons.DbManager;

/** The real-time scan tails the running instance's alert log and drops the files it must not scan. */
public class TFAScanningMainRTTest extends TestHome {

    @AfterAll
    static void clearInstances()
    {
        // The set is static and outlives this class, so it is emptied for later test classes.
        InstanceMonitor.instances.clear();
    }

    @Test
    void tailsRunningInstanceAndDropsOtherFiles() throws Exception
    {
        Path trace = dir.resolve("diag/rdbms/orcl/orcl1/trace");
        // A startup line dated 30 minutes ago, which the scan of orcl1 turns into one
        // InstanceStartup record.
        Path alert = TestHome.write(trace.resolve("alert_orcl1.log"), TestHome.db(30), "Starting ORACLE instance (normal)");
        TestHome.write(dir.resolve("diag/rdbms/orcl/orcl2/trace/alert_orcl2.log"), TestHome.db(30));
        Path trc = TestHome.write(trace.resolve("orcl1_ora_1.trc"), "x");
        Path asm = TestHome.write(dir.resolve("asmcmd/asmcmd.log"), "x");
        // The marked files are the running instance's alert log, a trace file, an asmcmd log, a
        // path that does not exist, and the alert log of orcl2, which is not running.
        for (Path p : new Path[] { alert, trc, asm, dir.resolve("missing.log"), dir.resolve("diag/rdbms/orcl/orcl2/trace/alert_orcl2.log") })
            TFAMain.markForScanning(p.toString());
        // Only orcl1 is added as running, and no real process is needed for that.
        InstanceMonitor.instances.add("orcl1");

        TFAScanningMainRT scanner = new TFAScanningMainRT();
        scanner.start();
        // Waits until the startup record exists before stopping the scanner.
        TestHome.waitFor(() -> new InstanceStartupDA().pIdx.count() > 0);
        scanner.stopRTScanner();
        // Waits at most 20 s; the isAlive check below shows whether the scanner actually stopped.
        scanner.join(20000);

        // Exactly one record, so orcl2's alert log was not scanned.
        assertEquals(1, new InstanceStartupDA().pIdx.count());
        Set<String> left = new HashSet<String>();
        try (EntityCursor<ScanFileEntity> c = DbManager.getInstance().getAllEntities(ScanFileEntity.class).entities())
        {
            for (ScanFileEntity s : c)
                left.add(s.getFileName());
        }
        // the instance not running keeps its mark; missing, asmcmd and inactive files lose theirs
        assertEquals(Set.of(alert.toString(), dir.resolve("diag/rdbms/orcl/orcl2/trace/alert_orcl2.log").toString()), left);
        assertTrue(!scanner.isAlive());
    }

    @Test
    void monitorFindsRunningPmonProcesses() throws Exception
    {
        // The stub script runs a process that the monitor sees as instance tst9's pmon.
        Process pmon = new ProcessBuilder("../stubs/bin/start_instance.sh", "tst9", "30").start();
        try
        {
            InstanceMonitor monitor = new InstanceMonitor();
            // refresh re-reads the processes on each try, so the set can change between polls.
            TestHome.waitFor(() -> { monitor.refresh(); return InstanceMonitor.instances.contains("tst9"); });
            assertTrue(InstanceMonitor.instances.contains("tst9"));
        }
        finally
        {
            pmon.destroy();
            // waitFor makes sure the stub is gone before the refresh below.
            pmon.waitFor();
        }
        // A fresh refresh after the process ends must drop tst9 from the set.
        new InstanceMonitor().refresh();
        assertTrue(!InstanceMonitor.instances.contains("tst9"));
    }

    @Test
    void ownMainRunsTheMonitorAndScans() throws Exception
    {
        // Kept under main/ so its path differs from the other tests' files.
        Path alert = TestHome.write(dir.resolve("main/diag/rdbms/orcl/tst8/trace/alert_tst8.log"), TestHome.db(30), "ORA-01555: snapshot too old");
        TFAMain.markForScanning(alert.toString());
        InstanceMonitor.instances.clear();
        Process pmon = new ProcessBuilder("../stubs/bin/start_instance.sh", "tst8", "30").start();
        try
        {
            // main returns while the threads it started keep running, hence the wait that follows.
            TFAScanningMainRT.main(new String[0]);
            TestHome.waitFor(() -> !handleAlertDbGeneralError.getErrorsForFile(alert.toString()).isEmpty());
            assertEquals(1, handleAlertDbGeneralError.getErrorsForFile(alert.toString()).size());
        }
        finally
        {
            // stop what main started and drop its mark, so the other tests see their own files only
            for (Thread t : Thread.getAllStackTraces().keySet())
            {
                // The monitor and driver threads are found among all live threads by their types.
                if (t instanceof DriverClassMT)
                    ((DriverClassMT) t).interruptRTScan();
                if (t instanceof InstanceMonitor)
                    t.interrupt();
                if (t instanceof DriverClassMT || t instanceof InstanceMonitor)
                    t.join(5000);
            }
            // deleteScanEntities takes a Vector of file names.
            ScanFileEntity.deleteScanEntities(new Vector<String>(List.of(alert.toString())));
            InstanceMonitor.instances.clear();
            pmon.destroy();
            pmon.waitFor();
        }
    }
}
