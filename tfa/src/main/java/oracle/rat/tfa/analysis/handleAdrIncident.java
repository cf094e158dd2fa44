/*
 * Turns a matched "Incident details in:" log line into a stored ADR incident record. run takes the
 * text after that prefix as the incident file name and derives the diag part of the scanned file's
 * path. It builds an AdrIncident with the file's database, instance and lower-cased component,
 * stores it, and then writes the match details to trace output at level 3.
 */
package oracle.rat.tfa.analysis;

import java.io.File;
import java.util.Date;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.SearchString;

public class handleAdrIncident extends ClassWrapper {

    public void run(FileEntity file,String match, Date timestamp, SearchString search) {
        // substring drops as many leading characters as the prefix has without checking them, so
        // "Incident details in: /u01/inc_1.trc " becomes "/u01/inc_1.trc" after the trim.
        String incidentFile = match.substring("Incident details in: ".length());
        incidentFile = incidentFile.trim();
        String inputfileName = file.getFileName();
        String component = file.getComponent();
        String database = file.getDatabase();
        String instance = file.getInstance();
        String diag = null;
        if (inputfileName != null) {
            // diag runs from the first "diag" up to, but not including, the separator before
            // "trace". For example, "/u01/diag/rdbms/db1/trace/alert.log" gives "diag/rdbms/db1".
            // A path without "diag" before a trace directory, such as ".../alert/log.xml" or
            // "/u01/alert_db1.log", leaves diag null.
            int diagStart = inputfileName.indexOf("diag");
            // The platform separator is used, so on Windows the search is for "\trace".
            int diagEnd = inputfileName.indexOf(File.separator + "trace");
            // The diagEnd > diagStart test keeps substring from getting an end before its start,
            // as when "trace" occurs earlier in the path than "diag".
            if (diagStart >= 0 && diagEnd > diagStart) {
                diag = inputfileName.substring(diagStart, diagEnd);
            }
        }
        // The component is lower-cased here, so "RDBMS" and "rdbms" store the same value.
        AdrIncident incident = new AdrIncident(inputfileName, timestamp, incidentFile, diag, database, instance, component.toLowerCase());
        incident.store();

        oracle.rat.tfa.util.Output.printTrace("Found ADR Incident in file : " + file.getFileName(), 3);
        oracle.rat.tfa.util.Output.printTrace("ADR Incident String : " + match, 3);
        oracle.rat.tfa.util.Output.printTrace("Timestamp for ADR Incident : " + timestamp, 3);
        oracle.rat.tfa.util.Output.printTrace("SearchString for ADR Incident : " + search.getSearchString(), 3);
        oracle.rat.tfa.util.Output.printTrace("Incident File Name : " + incidentFile, 3);
        oracle.rat.tfa.util.Output.printTrace("Database : " + database, 3);
        oracle.rat.tfa.util.Output.printTrace("Instance : " + instance, 3);
        oracle.rat.tfa.util.Output.printTrace("Component : " + component, 3);

    }


}
