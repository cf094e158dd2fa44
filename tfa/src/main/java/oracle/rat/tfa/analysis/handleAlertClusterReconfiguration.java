/*
 * Records cluster reconfiguration events from alert logs as AlertClusterReconfiguration entries.
 * run reads the active node list from a CRS-1601 line or the node name from a CRS-1301 line and
 * strips dots. It stores a record with the code and message text, printing it when the global flag
 * or this handler's flag is set. The static methods read every stored reconfiguration back through
 * a cursor to print it or write it as XML or Simile data. dumpXml and main first set up Properties
 * with a fixed home directory, from which the output file name is read.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.hAlrtCluReconfig;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.entitykey.AlertClusterReconfigurationKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;

public class handleAlertClusterReconfiguration extends ClassWrapper {

    public void run(FileEntity file, String match, Date timestamp, SearchString search) {
        // The empty-string defaults mean a match with neither code still stores a record, with
        // empty nodes, code and description.
        String nodes = "";
        String crsErrorDescription = "";
        String crsError = "";
        if (match.contains("CRS-1601")) {
            // Everything through the prefix is removed, so "...Active nodes are rac1 rac2 ."
            // becomes "rac1 rac2 ." and then "rac1 rac2" after the dot removal and trim below.
            nodes = match.replaceAll(".*CSSD Reconfiguration complete. Active nodes are ", "");
            crsError = "CRS-1601";
            crsErrorDescription = match.replaceAll(".*CRS-1601:", "");
        } else if (match.contains("CRS-1301")) {

            nodes = match.replaceAll(".*Oracle High Availability Service started on node ", "");
            crsError = "CRS-1301";
            crsErrorDescription = match.replaceAll(".*CRS-1301:", "");
        }
        // Every dot is removed, not only a trailing one, so a dotted name such as "n1.dom" becomes
        // "n1dom".
        nodes = nodes.replaceAll("\\.", "").trim();
        AlertClusterReconfiguration reconfig = new AlertClusterReconfiguration(file.getFileName(), timestamp, nodes, crsError, crsErrorDescription);
        oracle.rat.tfa.util.Output.printTrace("Created reconfig: " + timestamp.toString(), 3);
        reconfig.store();
        // Printing is optional; the record is stored whether or not either flag is set.
        if (Global.printAllEntities || hAlrtCluReconfig.printEntity) {
            reconfig.print();
        }

    }

    public static void printAll() {
        EntityIndex<AlertClusterReconfigurationKey, AlertClusterReconfiguration> primaryKeyIndex = DbManager.getInstance().getAllEntitiesWithKeyClass(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class);
        EntityCursor<AlertClusterReconfiguration> cursor = primaryKeyIndex.entities();
        try {
            for (AlertClusterReconfiguration reconfig : cursor) {
                reconfig.print();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * Properties is set up with home "C:" plus the platform separator plus "tfa_home" before
     * alertlogClusterXMLFile is read. That is the same field the eviction handler's dumpXml writes
     * to, and since the file is opened without append, each call replaces what is there.
     */
    public static void dumpXml() {
        FileWriter fstream = null;
        BufferedWriter alertlogXML = null;

        oracle.rat.tfa.util.Properties.getInstance("C:" + File.separator + "tfa_home");

        try {
            fstream = new FileWriter(oracle.rat.tfa.util.Properties.alertlogClusterXMLFile);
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
                oracle.rat.tfa.util.Output.print("handleAlertClusterReconfiguration : Exception in dumpXml while closing resources: " + ioe.getMessage());
            }
        }
    }

    /**
     * The closing tag is still written after a write error in dumpreconfigXml, because that method
     * catches errors in its loop and does not rethrow them.
     */
    public static void dumpXml(BufferedWriter alertlogXML) throws java.io.IOException {
        alertlogXML.write("<reconfigurations>\n");
        dumpreconfigXml(alertlogXML);
        alertlogXML.write("</reconfigurations>\n");
    }

    /**
     * Errors inside the loop are caught and printed. Errors from getting the index, opening the
     * cursor or closing it are not caught here.
     */
    public static void dumpreconfigXml(BufferedWriter alertlogXML) throws DatabaseException {
        PrimaryIndex<AlertClusterReconfigurationKey, AlertClusterReconfiguration> primaryKeyIndex = DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class);
        EntityCursor<AlertClusterReconfiguration> cursor = primaryKeyIndex.entities();
        try {
            for (AlertClusterReconfiguration reconfig : cursor) {
                alertlogXML.write(reconfig.dumpXml());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * Only per-record Simile data is written; the caller owns the writer and any enclosing
     * elements. A write failure ends the loop and is printed.
     */
    public static void dumpSimileXml(BufferedWriter simileXML) {
        PrimaryIndex<AlertClusterReconfigurationKey, AlertClusterReconfiguration> primaryKeyIndex = DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class);
        EntityCursor<AlertClusterReconfiguration> cursor = primaryKeyIndex.entities();
        try {
            for (AlertClusterReconfiguration e : cursor) {
                simileXML.write(e.dumpSimileData());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets up Properties with the same fixed home as dumpXml, prints every stored reconfiguration,
     * then writes the XML file.
     */
    public static void main(String[] argv) {
        oracle.rat.tfa.util.Properties.getInstance("C:" + File.separator + "tfa_home");
        printAll();
        dumpXml();
    }
}
