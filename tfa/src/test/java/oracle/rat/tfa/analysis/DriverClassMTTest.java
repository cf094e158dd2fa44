/*
 * Runs DriverClassMT over alert logs in this class's TestHome database, in two modes: with "OD"
 * run() scans the file in the calling thread, and with "RT" start() tails the file in its own
 * thread until interruptRTScan. Results are checked as entity counts in the store, and the Probe
 * handler records the time of each line it receives along with the restart point stored by then.
 * Global.allowZips is set by some tests and reset once after all of them.
 */
package oracle.rat.tfa.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.TFAMain;
import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.DatabaseParameterDA;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.entitykey.AlertClusterEvictionKey;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.SearchString;

/** The on-demand pass and the tail scan, with its restart point, internal scripts and critical events. */
public class DriverClassMTTest extends TestHome {

    @AfterAll
    static void disallowZips()
    {
        // allowZips is static and set to true by two tests, so it is put back for other classes.
        Global.setAllowZips(false);
    }

    private static FileEntity mark(Path file)
    {
        // Marks the file, then reads back its FileEntity, which is keyed by the file's path.
        TFAMain.markForScanning(file.toString());
        return new FileEntityDA().pIdx.get(file.toString());
    }

    private static DriverClassMT driver(FileEntity fe, String flag)
    {
        // Uses the application's full set of search strings, not the probe ones.
        return new DriverClassMT(fe, AllSearchStrings.getInstance().getSearchStrings(), MatchDates.getInstance(), flag);
    }

    /** A handler that notes the time of each line it gets and the restart point stored by then. */
    public static class Probe extends ClassWrapper
    {
        /**
         * Static because the driver creates its own handler from the class name; Vector because an
         * RT driver thread adds to it while the test reads it.
         */
        static List<Date> times = new Vector<Date>();
        static Date stored;

        public void run(FileEntity file, String line, Date timestamp, SearchString s)
        {
            times.add(timestamp);
            // Read from the store on every line, so it holds the restart point as it stood when
            // the last line was handled.
            stored = new FileEntityDA().pIdx.get(file.getFileName()).getAnalysisTimestamp();
        }
    }

    /** A driver sending lines that start with "probe" or "critical" to Probe; the latter raise critical events. */
    private static DriverClassMT probed(FileEntity fe, String flag)
    {
        Vector<SearchString> v = new Vector<SearchString>();
        for (String expression : new String[] { "probe.*", "critical.*" })
        {
            SearchString s = new SearchString();
            s.setSearchString(expression);
            // Both expressions apply only to DBALERT files; only the critical one sets
            // generateTrim.
            s.setSearchFiles(new Vector<String>(List.of("DBALERT")));
            s.setClass(Probe.class.getName());
            s.setGenerateTrim(expression.startsWith("critical"));
            v.add(s);
        }
        // Cleared on each call, so a test sees only the lines handled by its own driver.
        Probe.times.clear();
        return new DriverClassMT(fe, v, MatchDates.getInstance(), flag);
    }

    private static long count(Class<?> key, Class<?> entity)
    {
        // Raw casts, since the key and entity types are passed in as Class<?>.
        return DbManager.getInstance().getEntityStore().getPrimaryIndex((Class) key, (Class) entity).count();
    }

    @Test
    void onDemandPassesUndatedLinesOnly() throws Exception
    {
        // A startup at 60 minutes ago, one non-default parameter at 59, and an ORA-01555 error at
        // 50, each under its own date line.
        Path db = TestHome.write(dir.resolve("od/diag/rdbms/orcl/orcl3/trace/alert_orcl3.log"),
            TestHome.db(60), "Starting ORACLE instance (normal)",
            TestHome.db(59), "System parameters with non-default values:", "  processes = 300", "Starting background process PMON",
            TestHome.db(50), "ORA-01555: snapshot too old");
        Path crs = TestHome.write(dir.resolve("od/crs/trace/alert.log"), TestHome.crs(40,
            "CRS-1612:Network communication with node rac2 (2) missing for 50% of timeout interval.  Removal of this node from cluster in 14.340 seconds"));
        driver(mark(db), "OD").run();
        driver(mark(crs), "OD").run();

        assertEquals(1, new InstanceStartupDA().pIdx.count());
        assertEquals(1, new DatabaseParameterDA().pIdx.count());
        assertEquals(1, count(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class));
        // the cluster log's events share their line with the date, so this mode passes none on
        assertEquals(0, count(AlertClusterEvictionKey.class, AlertClusterEviction.class));
    }

    @Test
    void tailResumesAfterRestartPointRunsScriptsAndRaisesCriticalEvents() throws Exception
    {
        Global.setAllowZips(true);
        Path scripts = Files.createDirectories(dir.resolve("tfa_home/internal/scripts"));
        Path ran = dir.resolve("ran.txt");
        // The script appends one line to ran.txt each time it runs, so the line count of ran.txt
        // counts its runs.
        Files.write(scripts.resolve(".ora4031.sh"), ("#!/bin/sh\necho ran >> " + ran + "\n").getBytes());
        scripts.resolve(".ora4031.sh").toFile().setExecutable(true);
        Path db = TestHome.write(dir.resolve("rt/diag/rdbms/orcl/orcl1/trace/alert_orcl1.log"),
            TestHome.db(30), "ORA-00600: internal error code, arguments: [a]", "Incident details in: /x/inc_1.trc",
            String.join("\n", Collections.nCopies(40, "d\u00e9tect\u00e9")),
            TestHome.db(20), "ORA-04031: unable to allocate 4160 bytes of shared memory");

        // The first line is an ORA-00600 with an incident file, followed by 40 non-ASCII lines and
        // then an ORA-04031 that runs the script.
        DriverClassMT first = driver(mark(db), "RT");
        first.start();
        // Waits until the script has run and one generic record exists.
        TestHome.waitFor(() -> Files.exists(ran) && new GenericDA().pIdx.count() == 1);
        first.interruptRTScan();
        first.join(5000);

        // Appended after the first tail has stopped, so only the second tail can see these lines.
        TestHome.write(db, TestHome.db(10), "Errors in file /x/orcl1_ora_999.trc:", "ORA-00600: internal error code, arguments: [b]");
        FileEntity again = new FileEntityDA().pIdx.get(db.toString());
        // The stored entity already records that analysis started, so the second driver resumes
        // from the saved point.
        assertTrue(again.getAnalysisStarted());
        DriverClassMT second = driver(again, "RT");
        second.start();
        TestHome.waitFor(() -> new GenericDA().pIdx.count() == 2);
        // Gives the second tail time to handle anything more, so a re-read of the first ORA-00600
        // would show up as a third record.
        Thread.sleep(1500);
        second.interruptRTScan();
        second.join(5000);

        // the second run started after the saved point: the first ORA-00600 was not seen again
        assertEquals(2, new GenericDA().pIdx.count());
        assertEquals(2, new EventMapDA().pIdx.count());
        assertEquals(2, Global.criticalEvents.size());
        // The internal script log records the ORA-04031 match.
        assertTrue(Files.readString(scripts.resolve("searchStrings_internal.log")).contains("ORA-04031"));
        assertEquals(1, Files.readAllLines(ran).size());
        // resumed after the non-ASCII lines: the appended error keeps its own date and trace file
        String errors = "";
        for (DatabaseGeneralError e : handleAlertDbGeneralError.getErrorsForFile(db.toString()))
            errors += e.dumpXml();
        // Date.toString of ago(10) is the form used in the XML; both the time and the startup come
        // from the appended date line.
        assertTrue(errors.contains("<error code='ORA-00600' time='" + TestHome.ago(10) + "' startup='" + TestHome.ago(10)
                                   + "' trace='/x/orcl1_ora_999.trc'>"), errors);
    }

    @Test
    void fileMarkedBeforeItsFirstDateIsScannedInBothModes() throws Exception
    {
        Global.setAllowZips(true);
        // Each file starts with an undated "critical" line, and is marked before a dated "probe"
        // line is appended.
        Path od = TestHome.write(dir.resolve("undated/diag/rdbms/orcl/orcl5/trace/alert_orcl5.log"), "critical before any date");
        Path rt = TestHome.write(dir.resolve("undated/diag/rdbms/orcl/orcl6/trace/alert_orcl6.log"), "critical before any date");
        FileEntity odEntity = mark(od), rtEntity = mark(rt);
        TestHome.write(od, TestHome.db(5), "probe");
        TestHome.write(rt, TestHome.db(5), "probe");

        probed(odEntity, "OD").run();
        // The OD run passes the probe line with its date 5 minutes ago.
        assertTrue(Probe.times.contains(TestHome.ago(5)), Probe.times.toString());

        DriverClassMT tail = probed(rtEntity, "RT");
        tail.start();
        TestHome.waitFor(() -> !Probe.times.isEmpty());
        tail.interruptRTScan();
        tail.join(5000);
        // the line before any date has no time to be handled at or raised with; the scans go on past it
        assertEquals(List.of(TestHome.ago(5)), Probe.times);
    }

    @Test
    void onDemandStoresARestartPointAfterEach500Lines() throws Exception
    {
        // the 500th line is dated, so the restart point is stored at the next undated line
        Path db = TestHome.write(dir.resolve("long/diag/rdbms/orcl/orcl7/trace/alert_orcl7.log"), TestHome.db(100),
            String.join("\n", Collections.nCopies(498, "x")), TestHome.db(90), "x", "probe");
        probed(mark(db), "OD").run();
        assertEquals(TestHome.ago(90), Probe.stored);
    }

    @Test
    void datesOfDatabaseAndClusterAlertLogsAreFound()
    {
        MatchDates md = MatchDates.getInstance();
        // Only the milliseconds of the fraction .123456 are kept, so the result ends in 123.
        assertEquals(1797242400123L, md.searchForDate("2026-12-14T10:00:00.123456+00:00", null).getDateFound().getTime());
        // The database and cluster formats for the same wall-clock time parse to equal dates.
        assertEquals(md.searchForDate("Mon Dec 14 10:00:00 2026", null).getDateFound(),
                     md.searchForDate("2026-12-14 10:00:00.000 [cssd(1)]CRS-1601:x", null).getDateFound());
        // A date that does not start the line is not found, so null is returned.
        assertEquals(null, md.searchForDate("ORA-00600: Mon Dec 14 10:00:00 2026", null));
    }
}
