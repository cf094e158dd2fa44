/*
 * Tracks cluster node evictions reported by CRS messages and persists them as AlertClusterEviction
 * records. run takes the node name from the matched line and looks for a record already held for
 * that node in the shared hAlrtCluEviction list. Depending on the code, it then creates a record
 * or updates the held one: CRS-1612 at 50 percent, CRS-1611 at 75, CRS-1610 at 90 and CRS-1607 as
 * completion. Because that list carries records from one call to the next, the result depends on
 * the order in which lines for a node arrive. The static methods read every stored eviction back
 * through a cursor to print it or write it as XML or Simile data.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.hAlrtCluEviction;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.entitykey.AlertClusterEvictionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Properties;

public class handleAlertClusterEviction extends ClassWrapper {

    /**
     * Every branch that builds or changes a record stores it and prints it, and a line with none
     * of the four codes changes nothing. A seconds value that fails to parse throws before any
     * record is built or changed; it is caught below and only its stack trace is printed.
     */
    public void run(FileEntity file, String match, Date timestamp, SearchString search, hAlrtCluEviction global) {
        Properties.getInstance();

        String inputfileName = file.getFileName();
        int percent = 0;
        float warn = 0.0f;
        float evict = 0.0f;
        AlertClusterEviction ev = null;
        String crsError = null;
        String crsErrorDescription = null;
        boolean saved = false;
        int savedId = 0;

        // When no node name is found, node is null, so the equals test below is never true and
        // each such line adds a new record.
        String node = getNodeNameFromString(match);
        oracle.rat.tfa.util.Output.printTrace("cluster eviction in node : " + node, 3);
        if (global.eviction != null) {
            // Nodes are matched by their whole name, so "rac1" does not match a saved "rac10".
            for (int i = 0; i < global.eviction.size(); i++) {
                if (global.eviction.get(i).getNode().equals(node)) {
                    oracle.rat.tfa.util.Output.printTrace("We have an Eviction saved for this node", 3);
                    saved = true;
                    // There is no break, so the last matching index wins. Since every branch
                    // updates or replaces an entry when the node is found, the list normally holds
                    // one record per node.
                    savedId = i;
                }
            }
        }
        try {
            if (match.contains("CRS-1612")) {
                percent = 50;
                crsError = "CRS-1612";
                // The seconds are found by deleting all text through "Removal of this node from
                // cluster in " and the " seconds" suffix. For example, "...cluster in 14.340
                // seconds" gives 14.34, which is passed for both float arguments of the new
                // record.
                evict = Float.valueOf(match.replaceAll(".*Removal of this node from cluster in ", "").replace(" seconds", "").trim());
                // The greedy ".*" removes everything through the last "CRS-1612:", leaving only
                // the message text after the code.
                crsErrorDescription = match.replaceAll(".*CRS-1612:", "");
                ev = new AlertClusterEviction(inputfileName, timestamp, node, percent, evict, evict, crsError, crsErrorDescription);
                oracle.rat.tfa.util.Output.printTrace("Created eviction @ " + percent + " : " + timestamp.toString(), 3);
                ev.store();
                ev.print();

                // CRS-1612 always builds a fresh record; for a tracked node the list entry is
                // replaced by it rather than updated.
                if (saved) {
                    global.eviction.set(savedId, ev);
                } else {
                    // The list is created lazily, so global.eviction can be null until the first
                    // record is added.
                    if (global.eviction == null) {
                        global.eviction = new ArrayList<AlertClusterEviction>();
                    }
                    global.eviction.add(ev);
                }
            } else if (match.contains("CRS-1611") || match.contains("CRS-1610")) {
                // The inner test repeats the outer one: percent is 75 for CRS-1611 and 90 for
                // CRS-1610, and CRS-1611 wins when both appear.
                if (match.contains("CRS-1611")) {
                    percent = 75;
                    crsError = "CRS-1611";
                    crsErrorDescription = match.replaceAll(".*CRS-1611:", "");
                } else if (match.contains("CRS-1610")) {
                    percent = 90;
                    crsError = "CRS-1610";
                    crsErrorDescription = match.replaceAll(".*CRS-1610:", "");
                }
                warn = Float.valueOf(match.replaceAll(".*Removal of this node from cluster in ", "").replace(" seconds", "").trim());

                // A tracked record keeps its timestamp, code and description; only its percent and
                // time to evict change before it is stored again.
                if (saved) {
                    global.eviction.get(savedId).setPercentHeartbeat(percent);
                    global.eviction.get(savedId).setTimeToEvict(warn);
                    global.eviction.get(savedId).store();
                    oracle.rat.tfa.util.Output.printTrace("Stored saved eviction for @ " + percent + " : " + timestamp.toString(), 3);
                    global.eviction.get(savedId).print();
                } else {
                    ev = new AlertClusterEviction(inputfileName, timestamp, node, percent, warn, warn, crsError, crsErrorDescription);
                    oracle.rat.tfa.util.Output.printTrace("Created new eviction for @ " + percent + " : " + timestamp.toString(), 3);
                    ev.store();
                    ev.print();

                    if (global.eviction == null) {
                        global.eviction = new ArrayList<AlertClusterEviction>();
                    }
                    global.eviction.add(ev);

                }
            } else if (match.contains("CRS-1607")) {
                oracle.rat.tfa.util.Output.printTrace("Eviction Completed: " + timestamp.toString(), 3);
                // For a tracked node, completion only sets the completion time. Otherwise a new
                // record is built at 100 percent with both times zero.
                if (saved) {
                    global.eviction.get(savedId).setEvictCompleteTime(timestamp);
                    global.eviction.get(savedId).store();
                    oracle.rat.tfa.util.Output.printTrace("Stored saved Completed eviction  @ " + timestamp.toString(), 3);
                    global.eviction.get(savedId).print();
                } else {
                    //create object
                    percent = 100;
                    warn = 0.0f;
                    evict = 0.0f;
                    crsError = "CRS-1607";
                    crsErrorDescription = match.replaceAll(".*CRS-1607:", "");
                    ev = new AlertClusterEviction(inputfileName, timestamp, node, percent, evict, warn, crsError, crsErrorDescription);
                    oracle.rat.tfa.util.Output.printTrace("Created new eviction Completion  @  : " + timestamp.toString(), 3);
                    ev.setEvictCompleteTime(timestamp);
                    ev.store();
                    ev.print();

                    if (global.eviction == null) {
                        global.eviction = new ArrayList<AlertClusterEviction>();
                    }
                    global.eviction.add(ev);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The cursor is closed in finally, so it is released even when printing a record throws.
     */
    public static void printAll() {
        EntityIndex<AlertClusterEvictionKey, AlertClusterEviction> primaryKeyIndex = DbManager.getInstance().getAllEntitiesWithKeyClass(AlertClusterEvictionKey.class, AlertClusterEviction.class);
        EntityCursor<AlertClusterEviction> cursor = primaryKeyIndex.entities();
        try {
            for (AlertClusterEviction ev : cursor) {
                ev.print();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            cursor.close();
        }
    }

    /**
     * Only per-record Simile data is written; any enclosing elements and closing the writer are
     * left to the caller. A write failure ends the loop and is printed, not thrown.
     */
    public static void dumpSimileXml(BufferedWriter simileXML) {

        PrimaryIndex<AlertClusterEvictionKey, AlertClusterEviction> primaryKeyIndex = DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterEvictionKey.class, AlertClusterEviction.class);
        EntityCursor<AlertClusterEviction> cursor = primaryKeyIndex.entities();
        try {
            for (AlertClusterEviction e : cursor) {
                simileXML.write(e.dumpSimileData());


            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            cursor.close();
        }
    }

    /**
     * FileWriter opens the file at Properties.alertlogClusterXMLFile without append, so each call
     * replaces its contents. Any failure while writing is caught and printed.
     */
    public static void dumpXml() {
        FileWriter fstream = null;
        BufferedWriter alertlogXML = null;

        try {
            fstream = new FileWriter(Properties.alertlogClusterXMLFile);
            alertlogXML = new BufferedWriter(fstream);
            dumpXml(alertlogXML);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != alertlogXML) {
                    alertlogXML.close();
                }
                if (null != fstream) {
                    fstream.close();
                }
            } catch (java.io.IOException ioe) {
                oracle.rat.tfa.util.Output.print("handleAlertClusterEviction : Exception in dumpXml while closing resources: " + ioe.getMessage());
            }
        }
    }

    /**
     * The closing tag is still written after dumpEvictionXml hits a write error, because that
     * method catches errors in its loop and does not rethrow them.
     */
    public static void dumpXml(BufferedWriter alertlogXML) throws java.io.IOException {
        alertlogXML.write("<evictions>\n");
        dumpEvictionXml(alertlogXML);
        alertlogXML.write("</evictions>\n");
    }

    /**
     * Errors inside the loop are caught and printed. Errors from getting the index, opening the
     * cursor or closing it are not caught here.
     */
    public static void dumpEvictionXml(BufferedWriter alertlogXML) throws DatabaseException {
        PrimaryIndex<AlertClusterEvictionKey, AlertClusterEviction> primaryKeyIndex = DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterEvictionKey.class, AlertClusterEviction.class);
        EntityCursor<AlertClusterEviction> cursor = primaryKeyIndex.entities();
        try {
            for (AlertClusterEviction ev : cursor) {
                alertlogXML.write(ev.dumpXml());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            cursor.close();
        }
    }

    /**
     * Initializes Properties, prints every stored eviction, then writes the XML file.
     */
    public static void main(String[] args) {
        Properties.getInstance();
        printAll();
        dumpXml();

    }

    /**
     * Returns the word after the first "node ", or after "Node " when lowercase "node" is absent,
     * up to the first whitespace or dot. For "...with node rac2 (2) missing..." it returns "rac2".
     * If "node" appears but never followed by a space, "Node " is not tried and null is returned.
     */
    private String getNodeNameFromString(String match) {
        String rvalue = null;
        int index = -1;
        if (match.contains("node")) {
            index = match.indexOf("node ");
        } else if (match.contains("Node")) {
            index = match.indexOf("Node ");
        }
        if (index != -1) {
            rvalue = match.substring(index + 5).replaceAll("[\\s\\.].*", "").trim();
            oracle.rat.tfa.util.Output.printTrace("node : " + rvalue, 3);
        }
        return rvalue;
    }
}
