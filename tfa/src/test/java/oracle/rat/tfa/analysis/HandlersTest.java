/*
 * Feeds alert log lines one at a time into the handle* classes and then reads back what they
 * stored, through DbManager, the DataAccessor index classes or the handlers' own static queries.
 * Each handler call takes a Globals holder (hAlrtDbStartShut, hAlrtCluEviction and so on) that
 * carries an open event from one line to the next. Lines of the same file must therefore share one
 * holder, and a fresh holder starts with nothing open. The store is shared by all tests, so each
 * test uses its own file name, and lookups filter or key on it.
 */
package oracle.rat.tfa.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.analysis.Globals.hAlrtCluEviction;
import oracle.rat.tfa.analysis.Globals.hAlrtDbGenErr;
import oracle.rat.tfa.analysis.Globals.hAlrtDbParam;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.analysis.Globals.hGeneric;
import oracle.rat.tfa.db.DataAccessor.DatabaseParameterDA;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.db.DataAccessor.InstanceShutdownDA;
import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.entitykey.AlertClusterEvictionKey;
import oracle.rat.tfa.entity.entitykey.GenericKey;
import oracle.rat.tfa.entity.entitykey.InstanceStartupKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;

/** The rules by which the handlers turn alert log lines into stored events. */
public class HandlersTest extends TestHome {

    /**
     * An empty SearchString, passed to every handler call in tests that configure none of its
     * fields.
     */
    private final SearchString any = new SearchString();

    /**
     * Builds a DBALERT FileEntity under the test home's dir; sid "err1" gives
     * diag/rdbms/orcl/err1/trace/alert_err1.log with database orcl and instance err1. Each test
     * passes its own sid, so its file name, which the lookups below filter or key on, differs from
     * every other test's.
     */
    private static FileEntity file(String sid)
    {
        String path = dir.resolve("diag/rdbms/orcl/" + sid + "/trace/alert_" + sid + ".log").toString();
        return new FileEntity(path, "alert_" + sid + ".log", "DBALERT", "rdbms", "orcl", sid, "host1", 0, new Date(), 0);
    }

    @Test
    void incidentInFileWithoutTraceDirectoryIsStored()
    {
        // The path has no trace directory, yet the incident must still be stored, keyed by the
        // path of its trace file.
        FileEntity fe = new FileEntity("/u01/alert/alert_inc2.log", "alert_inc2.log", "DBALERT", "rdbms", "inc2", "inc2", "host1", 0, new Date(), 0);
        new handleAdrIncident().run(fe, "Incident details in: /u01/incdir_6/inc2_ora_1_i6.trc", TestHome.ago(9), any);

        assertNotNull(DbManager.getInstance().getAllEntities(AdrIncident.class).get("/u01/incdir_6/inc2_ora_1_i6.trc"));
    }

    @Test
    void evictionOfNodeNamedAsPrefixOfAnotherGetsItsOwnRecord()
    {
        // rac1 is a prefix of rac10, so the eviction of rac1 must not be taken as completing the
        // earlier rac10 warning.
        FileEntity fe = new FileEntity("/crs/trace/alert10.log", "alert10.log", "CRSALERT", "crs", null, null, "h", 0, new Date(), 0);
        hAlrtCluEviction g = new hAlrtCluEviction();
        new handleAlertClusterEviction().run(fe, "CRS-1612:Network communication with node rac10 (10) missing for 50% of timeout interval.  "
                                             + "Removal of this node from cluster in 14.3 seconds", TestHome.ago(5), any, g);
        new handleAlertClusterEviction().run(fe, "CRS-1607:Node rac1 is being evicted in cluster incarnation 1; details at x.", TestHome.ago(4), any, g);

        // Two records: rac10's warning and rac1's eviction. Record 0 (rac10) keeps a null
        // completion time because the eviction line named a different node.
        assertEquals(2, g.eviction.size());
        assertNull(g.eviction.get(0).getEvictCompleteTime());
    }

    @Test
    void errorTextWithQuotesAndBackslashesStaysValidTimelineJson() throws Exception
    {
        FileEntity fe = file("err2");
        // The Java literal yields the text "\\SRV\X.DBF", with double quotes around it and two
        // backslashes before SRV.
        new handleAlertDbGeneralError().run(fe, "ORA-27041: unable to open file \"\\\\SRV\\X.DBF\"", TestHome.ago(7), any, new hAlrtDbGenErr(), new hAlrtDbStartShut());
        StringWriter sw = new StringWriter();
        BufferedWriter bw = new BufferedWriter(sw);
        // The map assigns track 1 to this file's name.
        handleAlertDbGeneralError.dumpSimileJSON(bw, Map.of(fe.getFileName(), 1));
        handleAlertDbGeneralError.dumpSimileData(bw);
        bw.flush();
        // In the JSON output each backslash is doubled and each double quote escaped, followed by
        // an escaped \r, which gives \"\\\\SRV\\X.DBF\"\r.
        assertTrue(sw.toString().contains("open file \\\"\\\\\\\\SRV\\\\X.DBF\\\"\\r"), sw.toString());
        // In the Simile data the double quotes become single quotes and the backslashes are still
        // doubled.
        assertTrue(sw.toString().contains("open file '\\\\\\\\SRV\\\\X.DBF'"), sw.toString());
    }

    @Test
    void secondStartupWithoutShutdownIsACrash()
    {
        FileEntity fe = file("crash1");
        hAlrtDbStartShut st = new hAlrtDbStartShut();
        new handleAlertDbStartShut().run(fe, "Starting ORACLE instance (normal)", TestHome.ago(30), any, st);
        // A second startup while the first is still open closes the first as a crash.
        new handleAlertDbStartShut().run(fe, "Starting ORACLE instance (normal)", TestHome.ago(20), any, st);

        InstanceShutdown crash = InstanceShutdown.getLastShutdown(fe.getFileName());
        // The crash spans the first startup (30 minutes back) to the second startup (20 minutes
        // back).
        assertEquals("crash", crash.getShutdownType());
        assertEquals(TestHome.ago(30), crash.getStartupTime());
        assertEquals(TestHome.ago(20), crash.getShutdownTime());
    }

    @Test
    void shutdownWithoutStartupGetsDummyStartupAndTerminationUpdatesIt()
    {
        FileEntity fe = file("dummy1");
        hAlrtDbStartShut st = new hAlrtDbStartShut();
        // No startup has been seen in this file, so the handler must create a dummy startup to
        // pair with this shutdown.
        new handleAlertDbStartShut().run(fe, "Shutting down instance (abort)", TestHome.ago(30), any, st);
        new handleAlertDbStartShut().run(fe, "Instance terminated by USER, pid = 4711", TestHome.ago(30), any, st);

        InstanceStartup dummy = InstanceStartup.getLastStartup(fe.getFileName());
        assertEquals("TRUE", dummy.getDummyStartup());
        InstanceShutdown shut = InstanceShutdown.getLastShutdown(fe.getFileName());
        assertEquals("abort", shut.getShutdownType());
        // The termination line's process and pid are written into the shutdown's XML.
        assertTrue(shut.dumpXml().contains("process='USER' pid='4711'"), shut.dumpXml());
    }

    @Test
    void parameterBlockEndsAtFirstLineWithoutEquals()
    {
        FileEntity fe = file("param1");
        hAlrtDbStartShut st = new hAlrtDbStartShut();
        // The parameter set time is taken from this startup, not from the parameter lines.
        new handleAlertDbStartShut().run(fe, "Starting ORACLE instance (normal)", TestHome.ago(30), any, st);
        hAlrtDbParam p = new hAlrtDbParam();
        // The header opens the block and the two "name = value" lines are stored. The PMON line
        // has no '=', so it closes the block, and the sga_target line after it is not stored.
        for (String line : new String[] { "System parameters with non-default values:", "processes = 300", "db_name = orcl",
                                          "Starting background process PMON", "sga_target = 2G" })
            new handleAlertDbParameter().run(fe, line, TestHome.ago(29), any, p, st);

        // "FALSE" means no parameter block is open any more.
        assertEquals("FALSE", p.getParamValue());
        int n = 0;
        // The Berkeley DB cursor must be closed, hence try-with-resources; the loop counts only
        // this file's parameters.
        try (EntityCursor<DatabaseParameter> c = new DatabaseParameterDA().pIdx.entities())
        {
            for (DatabaseParameter dp : c)
                if (dp.getFileName().equals(fe.getFileName()))
                {
                    n++;
                    // The parameters carry the startup's time (30), not the time of the lines
                    // (29).
                    assertEquals(TestHome.ago(30), dp.getSetTime());
                }
        }
        assertEquals(2, n);
    }

    @Test
    void evictionWarningsUpdateOneRecordPerNode()
    {
        FileEntity fe = new FileEntity("/crs/trace/alert.log", "alert.log", "CRSALERT", "crs", null, null, "h", 0, new Date(), 0);
        hAlrtCluEviction g = new hAlrtCluEviction();
        // "%d%%" prints the percent sign, e.g. 50 gives "missing for 50% of timeout interval".
        String warn = "missing for %d%% of timeout interval.  Removal of this node from cluster in %s seconds";
        new handleAlertClusterEviction().run(fe, "CRS-1612:Network communication with node rac2 (2) " + String.format(warn, 50, "14.340"), TestHome.ago(5), any, g);
        new handleAlertClusterEviction().run(fe, "CRS-1611:Network communication with node rac2 (2) " + String.format(warn, 75, "7.140"), TestHome.ago(4), any, g);
        new handleAlertClusterEviction().run(fe, "CRS-1607:Node rac2 is being evicted in cluster incarnation 1; details at x.", TestHome.ago(3), any, g);
        new handleAlertClusterEviction().run(fe, "CRS-1610:Network communication with node rac3 (3) " + String.format(warn, 90, "2.0"), TestHome.ago(2), any, g);

        // Both rac2 warnings and the rac2 eviction fold into one record, and rac3's warning makes
        // the second.
        assertEquals(2, g.eviction.size());
        // The record is keyed by file, the time of the node's first warning (5 minutes back) and
        // the node name.
        AlertClusterEviction rac2 = DbManager.getInstance().getEntityStore()
            .getPrimaryIndex(AlertClusterEvictionKey.class, AlertClusterEviction.class)
            .get(new AlertClusterEvictionKey(fe.getFileName(), TestHome.ago(5), "rac2"));
        // Later warnings overwrite the percentage and the countdown: 75 and 7.14, not 50 and
        // 14.34.
        assertEquals(75, rac2.getPercentHeartbeat());
        assertEquals(7.14f, rac2.getTimeToEvict());
        assertEquals(TestHome.ago(3), rac2.getEvictCompleteTime());
        assertEquals(90, g.eviction.get(1).getPercentHeartbeat());
    }

    @Test
    void genericEventStopsAtItsLineCountOrEndString()
    {
        FileEntity fe = file("gen1");
        SearchString s = new SearchString();
        // The start and end strings are regular expressions matched against whole lines; the event
        // has id E1 and is capped at 3 lines.
        s.setSearchString(".*ORA-00600.*");
        s.setSearchEndString("END.*");
        s.setEventId("E1");
        s.setLinesToProcess("3");
        hGeneric hg = new hGeneric();
        // The ORA-00600 line opens event E1. The cap of 3 keeps "a", l2 and l3, and l4 falls
        // outside it.
        for (String line : new String[] { "ORA-00600: a", "l2", "l3", "l4" })
            new handleGeneric().run(fe, line, TestHome.ago(10), s, hg);
        // "FALSE" shows the capped event is closed, so l4 was not added.
        assertEquals("FALSE", hg.getParamValue("E1"));
        // The END line closes the second event after 2 lines, before the cap is reached.
        for (String line : new String[] { "ORA-00600: b", "END here" })
            new handleGeneric().run(fe, line, TestHome.ago(5), s, hg);

        GenericDA da = new GenericDA();
        // Stored events are keyed by file, start time and event id; the first event holds 3 lines.
        assertEquals(3, lines(da.pIdx.get(new GenericKey(fe.getFileName(), TestHome.ago(10), "E1", 1))));
        assertEquals(2, lines(da.pIdx.get(new GenericKey(fe.getFileName(), TestHome.ago(5), "E1", 1))));
        assertEquals("FALSE", hg.getParamValue("E1"));
    }

    /**
     * Counts the <line> elements in the XML by splitting on the tag. For example,
     * "<e><line>a</line><line>b</line></e>" splits into 3 pieces, which gives 2.
     */
    private static int lines(Generic g)
    {
        return g.dumpXml().split("<line>").length - 1;
    }

    @Test
    void errorLineSplitsIntoCodeAndTextWithTraceFile()
    {
        FileEntity fe = file("err1");
        hAlrtDbGenErr e = new hAlrtDbGenErr();
        hAlrtDbStartShut st = new hAlrtDbStartShut();
        // This header line supplies the trace file for the error that follows, but is not an error
        // itself.
        new handleAlertDbGeneralError().run(fe, "Errors in file /u01/trace/err1_ora_12.trc  (incident=5):", TestHome.ago(9), any, e, st);
        // The line is split at the colon into code "ORA-1652" and text "unable to extend temp
        // segment", with the blanks around the colon removed.
        new handleAlertDbGeneralError().run(fe, "ORA-1652 : unable to extend temp segment", TestHome.ago(9), any, e, st);

        List<DatabaseGeneralError> errors = handleAlertDbGeneralError.getErrorsForFile(fe.getFileName());
        // Only the ORA line is stored as an error.
        assertEquals(1, errors.size());
        assertEquals("ORA-1652", errors.get(0).getErrorCode());
        assertEquals("unable to extend temp segment", errors.get(0).getErrorText());
        assertTrue(errors.get(0).dumpXml().contains("trace='/u01/trace/err1_ora_12.trc'"));
    }

    @Test
    void incidentKeepsItsFileAndDiagDirectory()
    {
        FileEntity fe = file("inc1");
        // The trailing blank must not be part of the key: the lookup below uses the trimmed path.
        new handleAdrIncident().run(fe, "Incident details in: /u01/incdir_5/inc1_ora_12_i5.trc ", TestHome.ago(9), any);

        AdrIncident inc = DbManager.getInstance().getAllEntities(AdrIncident.class).get("/u01/incdir_5/inc1_ora_12_i5.trc");
        assertNotNull(inc);
        // The diag directory comes from the alert file's path, diag/rdbms/orcl/inc1, and not from
        // the incident path.
        assertTrue(inc.getDiag().endsWith("diag/rdbms/orcl/inc1"));
    }

    /**
     * Every stored shutdown keeps a stored startup at its startup time, as the timeline dumps need:
     * events older than a week keep their history, and a crash before the file's first startup
     * line gets a dummy startup.
     */
    @Test
    void everyShutdownKeepsItsStartup()
    {
        // 7 * 24 * 60 = 10080 minutes. The events below fall 4, 3 and 2 weeks back, then a week
        // and an hour back.
        int week = 7 * 24 * 60;
        FileEntity old = file("old1");
        hAlrtDbStartShut st = new hAlrtDbStartShut();
        new handleAlertDbStartShut().run(old, "Starting ORACLE instance (normal)", TestHome.ago(4 * week), any, st);
        new handleAlertDbStartShut().run(old, "Shutting down instance (immediate)", TestHome.ago(3 * week), any, st);
        // The second startup follows a closed shutdown, so it opens a new pair instead of making a
        // crash.
        new handleAlertDbStartShut().run(old, "Starting ORACLE instance (normal)", TestHome.ago(2 * week), any, st);
        new handleAlertDbStartShut().run(old, "Shutting down instance (abort)", TestHome.ago(week + 60), any, st);
        FileEntity first = file("first1");
        // A fresh holder, so the old file's open state does not carry into the first file.
        st = new hAlrtDbStartShut();
        // The first line of this file is a shutdown, so it needs a dummy startup.
        new handleAlertDbStartShut().run(first, "Shutting down instance: further logons disabled", TestHome.ago(30), any, st);
        new handleAlertDbStartShut().run(first, "Starting ORACLE instance (normal)", TestHome.ago(20), any, st);

        int n = 0;
        try (EntityCursor<InstanceShutdown> c = new InstanceShutdownDA().pIdx.entities())
        {
            for (InstanceShutdown s : c)
                if (s.getFileName().equals(old.getFileName()) || s.getFileName().equals(first.getFileName()))
                {
                    n++;
                    assertNotNull(new InstanceStartupDA().pIdx.get(new InstanceStartupKey(s.getFileName(), s.getStartupTime())),
                                  s.getFileName() + " " + s.getStartupTime());
                }
        }
        // Three shutdowns: two in the old file and the one in the first file. The trailing startup
        // in the first file is still open, so it is not stored as a shutdown.
        assertEquals(3, n);
    }
}
