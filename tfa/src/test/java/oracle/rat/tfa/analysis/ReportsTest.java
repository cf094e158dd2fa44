/*
 * Writes one alert log for the class, scans it with DriverClassMT so its startup, parameter, error
 * and shutdown events are stored, and adds a cluster eviction and a reconfiguration through their
 * handlers directly. The tests then dump those stored events, either to the XML files named by
 * Properties or to an in-memory writer, and check the text. All tests read the same store and the
 * same event times (60 down to 29 minutes back). The test that switches homes must restore
 * tfa_home, or later tests would dump from the wrong store.
 */
package oracle.rat.tfa.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import oracle.rat.tfa.TFAMain;
import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.analysis.Globals.hAlrtCluEviction;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Properties;

/** The reports of stored events, as XML files and as Simile timeline data. */
public class ReportsTest extends TestHome {

    /**
     * The written log's path; it is the key for the file's stored events and the name expected in
     * the dumps.
     */
    static String alert;

    @BeforeAll
    static void scan() throws Exception
    {
        // The log holds a startup (60), a parameter block closed by the PMON line (59), ORA-01555
        // (50) and an immediate shutdown (40).
        alert = TestHome.write(dir.resolve("diag/rdbms/orcl/orcl1/trace/alert_orcl1.log"),
            TestHome.db(60), "Starting ORACLE instance (normal)",
            TestHome.db(59), "System parameters with non-default values:", "processes = 300", "Starting background process PMON",
            TestHome.db(50), "ORA-01555: snapshot too old",
            TestHome.db(40), "Shutting down instance (immediate)").toString();
        // The file is marked first, because its FileEntity is read from the store by the same path
        // on the next line.
        TFAMain.markForScanning(alert);
        FileEntity fe = new FileEntityDA().pIdx.get(alert);
        // run() is called directly, so scanning finishes before the handlers below and before any
        // test.
        new DriverClassMT(fe, AllSearchStrings.getInstance().getSearchStrings(), MatchDates.getInstance(), "OD").run();
        // The log has no cluster lines, so the eviction (30) and the reconfiguration (29) are fed
        // straight to their handlers.
        new handleAlertClusterEviction().run(fe, "CRS-1607:Node rac2 is being evicted in cluster incarnation 1; details at x.",
                                             TestHome.ago(30), new SearchString(), new hAlrtCluEviction());
        new handleAlertClusterReconfiguration().run(fe, "CRS-1601:CSSD Reconfiguration complete. Active nodes are rac1 .",
                                                    TestHome.ago(29), new SearchString());
    }

    private static String read(String file) throws Exception
    {
        // Decodes with the platform's default charset.
        return new String(Files.readAllBytes(Paths.get(file)));
    }

    @Test
    void errorsXmlIsWellFormed() throws Exception
    {
        handleAlertDbGeneralError.dumpXml();
        Element file = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(Properties.alertlogXMLFile)).getElementsByTagName("file").item(0);
        // The first file element must name the scanned log by its full path.
        assertEquals(alert, file.getAttribute("name"));
    }

    @Test
    void dumpXmlWritesStoredEvents() throws Exception
    {
        // The start/shutdown, error and parameter dumps all write Properties.alertlogXMLFile, so
        // each result is read before the next dump.
        handleAlertDbStartShut.dumpXml();
        assertTrue(read(Properties.alertlogXMLFile).contains("<startup time='" + TestHome.ago(60) + "' dummy='FALSE'/>"));
        handleAlertDbGeneralError.dumpXml();
        assertTrue(read(Properties.alertlogXMLFile).contains("<error code='ORA-01555'"));
        handleAlertDbParameter.dumpXml();
        assertTrue(read(Properties.alertlogXMLFile).contains("<parameter name='processes'"));
        handleAlertClusterEviction.dumpXml();
        assertTrue(read(Properties.alertlogClusterXMLFile).contains("<eviction node='rac2'"));
        StringWriter sw = new StringWriter();
        BufferedWriter bw = new BufferedWriter(sw);
        handleAlertClusterReconfiguration.dumpXml(bw);
        bw.flush();
        assertTrue(sw.toString().startsWith("<reconfigurations>\n<reconfiguration code='CRS-1601' time='" + TestHome.ago(29) + "' nodes='rac1"), sw.toString());
        handleGeneric.dumpXml();
        assertTrue(read(Properties.genericXMLFile).startsWith("<genericevents>"));
    }

    @Test
    void simileOutputsCoverStoredEvents() throws Exception
    {
        StringWriter sw = new StringWriter();
        BufferedWriter bw = new BufferedWriter(sw);
        // This maps the log to track "1" and track "1" to 1. The error dump below reuses the
        // tracks through getSimileTracks, so it must run after this call.
        handleAlertDbStartShut.dumpSimileJSON(bw, Map.of(alert, "1"), Map.of("1", 1));
        handleAlertDbStartShut.dumpShutdownSimileXml(bw);
        handleAlertDbGeneralError.dumpSimileJSON(bw, handleAlertDbStartShut.getSimileTracks());
        handleAlertDbGeneralError.dumpSimileXml(bw);
        handleAlertDbParameter.dumpSimileXml(bw);
        handleAlertDbParameter.dumpSimileData(bw);
        handleAlertClusterEviction.dumpSimileXml(bw);
        handleAlertClusterReconfiguration.dumpSimileXml(bw);
        bw.flush();
        String out = sw.toString();
        // The startup and shutdown pair forms one span, from 60 to 40 minutes back.
        assertTrue(out.contains("{\"start\":\"" + TestHome.ago(60) + "\", \"end\":\"" + TestHome.ago(40) + "\""), out);
        assertTrue(out.contains(">immediate</event>"), out);
        assertTrue(out.contains("\"title\":\"ORA-01555\""), out);
        assertTrue(out.contains("title=\"ORA-01555 \"> snapshot too old</event>"), out);
        assertTrue(out.contains("title=\"Non-Def Params\">\nprocesses"), out);
        // The parameter description is HTML-escaped, so <br/> appears as &lt;br/&gt;.
        assertTrue(out.contains("\"description\":\"processes  :  300 &lt;br/&gt;\""), out);
        assertTrue(out.contains("title=\"Eviction of rac2\""), out);
        assertTrue(out.contains("Nodes: rac1"), out);
    }

    /** The XML of startups, shutdowns and parameters parses, with events stored and in a home with none. */
    @Test
    void xmlDumpsParseWithAndWithoutEvents() throws Exception
    {
        try
        {
            for (String home : new String[] { "tfa_home", "empty_home" })
            {
                // Connections are closed before Properties points at the other home, so the dumps
                // read that home's store.
                DbManager.getInstance().closeConnections();
                Properties.getInstance(dir.resolve(home).toString());
                StringWriter sw = new StringWriter();
                BufferedWriter bw = new BufferedWriter(sw);
                handleAlertDbStartShut.dumpStartXml(bw);
                handleAlertDbStartShut.dumpShutXml(bw);
                handleAlertDbParameter.dumpXml(bw);
                bw.flush();
                // The dumps are fragments, so they are wrapped in one root element to be parsed as
                // a document; parsing fails on malformed XML.
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<dump>" + sw + "</dump>")));
            }
        }
        finally
        {
            DbManager.getInstance().closeConnections();
            // Restores the home that the other tests expect.
            Properties.getInstance(dir.resolve("tfa_home").toString());
        }
    }

    /** Only a startup no shutdown closes runs on to the file's end, however many startups there are. */
    @Test
    void simileXmlClosesEveryStartupWithAShutdown() throws Exception
    {
        FileEntity fe = new FileEntityDA().pIdx.get(alert);
        hAlrtDbStartShut st = new hAlrtDbStartShut();
        // A startup and shutdown pair (20 to 10 minutes back) is added to a file that already has
        // a closed pair.
        new handleAlertDbStartShut().run(fe, "Starting ORACLE instance (normal)", TestHome.ago(20), new SearchString(), st);
        new handleAlertDbStartShut().run(fe, "Shutting down instance (normal)", TestHome.ago(10), new SearchString(), st);
        StringWriter sw = new StringWriter();
        BufferedWriter bw = new BufferedWriter(sw);
        handleAlertDbStartShut.dumpSimileXml(bw);
        bw.flush();
        // Splitting with limit -1 keeps trailing empty pieces, so length - 1 is the exact number
        // of events starting at 20 minutes back; exactly one is expected.
        assertEquals(1, sw.toString().split("\"start\":\"" + TestHome.ago(20) + "\"", -1).length - 1, sw.toString());
    }
}
