/*
 * Turns database alert-log lines into instance startup and shutdown records, then reads those
 * records back as console listings, XML and timeline event objects. run is called once per
 * matching line with that line's date and a per-file state object, hAlrtDbStartShut. That object
 * carries the "TRUE"/"FALSE" startup and shutdown flags, the file's first timestamp and the last
 * stored startup and shutdown. run stores InstanceStartup and InstanceShutdown entities, calling
 * replaceOldStartup or replaceOldShutdown just before each store. The static dump and print
 * methods open Berkeley DB Java Edition persist cursors over those stores and the file entities,
 * so they reflect only lines run has already processed.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InstanceShutdownDA;
import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.entitykey.InstanceShutdownKey;
import oracle.rat.tfa.entity.entitykey.InstanceStartupKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Declares no fields: all per-file state lives in the hAlrtDbStartShut argument handed to run, so
 * one instance holds nothing between files.
 */
public class handleAlertDbStartShut extends ClassWrapper {

	/**
	 * Reads the line's text to decide which records to store. The flags on pHAlrtDbStartShut are
	 * the strings "TRUE" and "FALSE", compared with equals, and each branch leaves them set for
	 * the next line of the same file. A single line can enter more than one branch: a "Starting
	 * ORACLE instance" line first creates any inferred crash records and then the real startup.
	 */
	@Override
	public void run(FileEntity pFileEntity, String inLine, Date pSearchDate, SearchString pSearchString, hAlrtDbStartShut pHAlrtDbStartShut) {

		String host = pFileEntity.getHostname();
		String instance = pFileEntity.getInstance();
		String database = pFileEntity.getDatabase();

		if (host == null) {
			host = "noHost";
		}
		
		if (instance == null) {
            instance = "noInstance";
		}
		
		if (database == null) {
            database = "noDatabase";
		}
		
		
		String fileName = pFileEntity.getFileName();

		InstanceStartup pInstanceStartup = new InstanceStartup(fileName, pSearchDate, "FALSE");

		// Only the first call for a file sets this. Later dummy startups use it as the assumed
		// start of an instance whose startup line was never seen.
		if (pHAlrtDbStartShut.getFirstTimestamp() == null)
			pHAlrtDbStartShut.setFirstTimestamp(pSearchDate);

		try {

			Output.printTrace("foundShut : " + pHAlrtDbStartShut.isShutdownFound(), 3);
			Output.printTrace("foundStart : " + pHAlrtDbStartShut.isStartupFound(), 3);
			Output.printTrace(inLine, 2);

			// Create InstanceStartup entity
			if (inLine.contains("Starting ORACLE instance")) {
				// A startup seen with no shutdown since means the previous run ended without a
				// shutdown line. A crash shutdown is therefore recorded, dated at this new startup
				// and tied to the previous startup's time.
				if (pHAlrtDbStartShut.isShutdownFound().equals("FALSE") && pHAlrtDbStartShut.isStartupFound().equals("TRUE")) {
					String tmpShutdownType = "crash";

					// Arguments run: file, shutdown time (this line's date), the startup time it
					// closes, the type, an empty process name and pid 0.
					InstanceShutdown pInstanceShutdown = new InstanceShutdown(fileName, pSearchDate,
							pHAlrtDbStartShut.getStartup().getStartupTime(), tmpShutdownType, "", 0);

					Output.printTrace("Created Crash Shutdown: " + tmpShutdownType + " -- " + pSearchDate.toString(), 3);

					// Runs before store so that a record already at this time for an event over a
					// week old is removed first.
					replaceOldShutdown(pSearchDate,fileName);
					pInstanceShutdown.store();

					pHAlrtDbStartShut.setShutdown(pInstanceShutdown);

					if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity())
						pInstanceShutdown.print();
				}

				// Compares Date references, not values, so the branch is skipped only on the call
				// whose own pSearchDate became the first timestamp above. Otherwise, with neither
				// flag set, the instance is taken to have run since the file's first timestamp,
				// and a dummy startup then and a crash shutdown from then to this startup are
				// recorded.
				if (pHAlrtDbStartShut.isShutdownFound().equals("FALSE") && pHAlrtDbStartShut.isStartupFound().equals("FALSE") && pHAlrtDbStartShut.getFirstTimestamp() != pSearchDate) {

					Output.print("Inside the loop where there is no startup or shutdown in hadbst : " + pHAlrtDbStartShut.getFirstTimestamp() + " " + pSearchDate);
					String tmpDummy = "TRUE";
					InstanceStartup tmpInstanceStartup = new InstanceStartup(fileName, pHAlrtDbStartShut.getFirstTimestamp(), tmpDummy);
					Output.printTrace("Created Dummy Startup: " + pHAlrtDbStartShut.getFirstTimestamp().toString(), 3);
					tmpInstanceStartup.store();

					if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity()) {
						tmpInstanceStartup.print();
					}

					String tmpShutdownType = "crash";

					InstanceShutdown pInstanceShutdown = new InstanceShutdown(fileName, pSearchDate, pHAlrtDbStartShut.getFirstTimestamp(), tmpShutdownType, null, 0);

					Output.printTrace("Created Crash Shutdown: " + tmpShutdownType + " -- " + pSearchDate.toString(), 3);

					replaceOldShutdown(pSearchDate,fileName);

					pInstanceShutdown.store();

					pHAlrtDbStartShut.setShutdown(pInstanceShutdown);

					if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity())
						pInstanceShutdown.print();

				}

				// store Startup Entity

				String tmpDummy = "FALSE";
				// Startup found and shutdown cleared: if the next start line arrives before any
				// shutdown line, the crash branch above fires.
				pHAlrtDbStartShut.setFoundStartup("TRUE");
				pHAlrtDbStartShut.setFoundShutdown("FALSE");
				// Replaces the placeholder built before the try block. The dummy marker "FALSE"
				// marks a startup that was actually read from the log.
				pInstanceStartup = new InstanceStartup(fileName, pSearchDate, tmpDummy);
				Output.printTrace("Found Startup: " + pSearchDate.toString(), 3);
				replaceOldStartup(pSearchDate,fileName);
				pInstanceStartup.store();
				pHAlrtDbStartShut.setStartup(pInstanceStartup);

				if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity()) {
					pInstanceStartup.print();
				}
			}

			// Create InstanceShutdown entity
			if (inLine.contains("Shutting down instance ")) {
				// Set before the dummy check and the record creation. If a later step throws, the
				// flag stays "TRUE" anyway.
				pHAlrtDbStartShut.setFoundShutdown("TRUE");

				// With no startup seen in this file, a dummy startup at the first timestamp is
				// stored. This gives the shutdown a startup time to refer to through
				// getStartup().getStartupTime().
				if (!pHAlrtDbStartShut.isStartupFound().equals("TRUE")) {
					String tmpDummy = "TRUE";
					InstanceStartup tmpInstanceStartup = new InstanceStartup(fileName, pHAlrtDbStartShut.getFirstTimestamp(), tmpDummy);
					Output.printTrace("Created Dummy Startup: " + pHAlrtDbStartShut.getFirstTimestamp().toString(), 3);
					replaceOldStartup(pSearchDate,fileName);
					tmpInstanceStartup.store();
					pHAlrtDbStartShut.setStartup(tmpInstanceStartup);

					if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity()) {
						tmpInstanceStartup.print();
					}
				}

				String tmpShutdownType;

				// "immediate" is tested before "abort", so a line holding both words is typed
				// immediate. A line holding neither is typed normal.
				if (inLine.contains("immediate"))
					tmpShutdownType = "immediate";
				else if (inLine.contains("abort")) {
					tmpShutdownType = "abort";
				} else {
					tmpShutdownType = "normal";
				}

				// A shutdown read from a "Shutting down instance" line is recorded with process
				// name "USER" and pid 0.
				InstanceShutdown pInstanceShutdown = new InstanceShutdown(fileName, pSearchDate,
						pHAlrtDbStartShut.getStartup().getStartupTime(), tmpShutdownType, "USER", 0);

				// store InstanceShutdown Entity

				Output.printTrace("Found Shutdown: " + tmpShutdownType + " -- " + pSearchDate.toString(), 3);

				replaceOldShutdown(pSearchDate,fileName);
				pInstanceShutdown.store();
				pHAlrtDbStartShut.setShutdown(pInstanceShutdown);

				if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity()) {
					pInstanceShutdown.print();
				}
			}

			// instance abort terminated by USER
			if (inLine.contains("Instance terminated by USER")) {

				// Parses the process name and pid. Example: "Instance terminated by USER, pid =
				// 1234" becomes "USER, pid = 1234" after replace, then "USER" up to the comma. The
				// text after the '=' is trimmed to "1234" and gives pid 1234. A line without a
				// comma or with a non-numeric pid throws, and the outer catch ends this line's
				// processing.
				String tmpProcessName = inLine.replace("Instance terminated by ", "");
				tmpProcessName = tmpProcessName.substring(0, tmpProcessName.indexOf(','));
				String strPid = inLine.substring(inLine.indexOf('=') + 1, inLine.length()).trim();
				Output.printTrace("strpid: " + strPid, 4);
				Integer pid = Integer.valueOf(strPid);
				InstanceShutdownDA tmpInstanceShutDA = new InstanceShutdownDA();
				// When a shutdown line came earlier, for example an abort, the termination adds
				// detail to that record rather than creating a second one.
				if (pHAlrtDbStartShut.isShutdownFound().equals("TRUE")) {
					// update the processid and terminatingprocess name
					InstanceShutdownKey pInstanceShutdownKey = new InstanceShutdownKey(fileName,
							pHAlrtDbStartShut.getShutdown().getShutdownTime());
					// The key is the file name plus the stored shutdown's time, which fetches the
					// record written for that earlier shutdown line.
					InstanceShutdown prevEntity = tmpInstanceShutDA.pIdx.get(pInstanceShutdownKey);
					Output.printTrace("Updated abort record", 4);
					prevEntity.setTerminatingProcessID(pid);
					prevEntity.setTerminatingProcessName(tmpProcessName);
					Output.printTrace("Saving Updated abort record", 4);
					// The age check uses this line's date, not the updated record's shutdown time.
					replaceOldShutdown(pSearchDate,fileName);
					prevEntity.store();
					pHAlrtDbStartShut.setShutdown(prevEntity);

					if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity()) {
						prevEntity.print();
					}
				} else {
					// With no earlier shutdown line, the termination itself becomes the shutdown,
					// typed "termination". Its process name and pid are parsed the same way as
					// above.
					pHAlrtDbStartShut.setFoundShutdown("TRUE");

					if (pHAlrtDbStartShut.isStartupFound().equals("FALSE")) {
						String tmpDummy = "TRUE";
						InstanceStartup tmpInstanceStartup = new InstanceStartup(fileName, pHAlrtDbStartShut.getFirstTimestamp(),
								tmpDummy);
						Output.printTrace("Created Dummy Startup: " + pHAlrtDbStartShut.getFirstTimestamp().toString(), 3);
						replaceOldStartup(pSearchDate,fileName);
						tmpInstanceStartup.store();
						pHAlrtDbStartShut.setStartup(tmpInstanceStartup);

						if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity()) {
							tmpInstanceStartup.print();
						}
					}

					String tmpShutdownType = "termination";
					String tmpProcessName2 = inLine.replace("Instance terminated by ", "");
					tmpProcessName2 = tmpProcessName2.substring(0, tmpProcessName2.indexOf(','));
					String strPid2 = inLine.substring(inLine.indexOf('=') + 1, inLine.length()).trim();
					Output.printTrace("strpid: " + strPid2, 4);
					Integer pid2 = Integer.valueOf(strPid2);
					InstanceShutdown pInstanceShutdown = new InstanceShutdown(fileName, pSearchDate,
							pHAlrtDbStartShut.getStartup().getStartupTime(), tmpShutdownType, tmpProcessName2, pid2);
					// store InstanceShutdown Entity
					Output.printTrace("Found Instance Termination: " + tmpShutdownType + " -by : " + tmpProcessName2 + " - "
							+ pSearchDate.toString(), 3);
					replaceOldShutdown(pSearchDate,fileName);
					pInstanceShutdown.store();
					pHAlrtDbStartShut.setShutdown(pInstanceShutdown);

					if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity()) {
						pInstanceShutdown.print();
					}
				}
			}

			// Lines naming USER were handled above and are excluded here. Example: "Instance
			// terminated by PMON, pid = 4321" gives name "PMON" and pid 4321. The branch sets the
			// shutdown flag and stores a termination record even if a shutdown line was already
			// seen.
			if (inLine.contains("Instance terminated by ")) {
				if (!inLine.contains("USER")) {
					pHAlrtDbStartShut.setFoundShutdown("TRUE");

					if (!pHAlrtDbStartShut.isStartupFound().equals("TRUE")) {
						String tmpDummy = "TRUE";
						InstanceStartup tmpInstanceStartup = new InstanceStartup(fileName, pHAlrtDbStartShut.getFirstTimestamp(),
								tmpDummy);
						Output.printTrace("Created Dummy Startup: " + pHAlrtDbStartShut.getFirstTimestamp().toString(), 3);
						replaceOldStartup(pSearchDate,fileName);
						tmpInstanceStartup.store();
						pHAlrtDbStartShut.setStartup(tmpInstanceStartup);

						if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity()) {
							tmpInstanceStartup.print();
						}
					}

					String tmpShutdownType = "termination";
					String tmpProcessName2 = inLine.replace("Instance terminated by ", "");
					tmpProcessName2 = tmpProcessName2.substring(0, tmpProcessName2.indexOf(','));
					String strPid2 = inLine.substring(inLine.indexOf('=') + 1, inLine.length()).trim();
					Output.printTrace("strpid: " + strPid2, 4);
					Integer pid2 = Integer.valueOf(strPid2);
					InstanceShutdown pInstanceShutdown = new InstanceShutdown(fileName, pSearchDate,
							pHAlrtDbStartShut.getStartup().getStartupTime(), tmpShutdownType, tmpProcessName2, pid2);
					// store InstanceShutdown Entity
					Output.printTrace("Found Instance Termination by non-USER: " + tmpShutdownType + " -by : " + tmpProcessName2
							+ " - " + pSearchDate.toString(), 3);
					replaceOldShutdown(pSearchDate,fileName);
					pInstanceShutdown.store();
					pHAlrtDbStartShut.setShutdown(pInstanceShutdown);

					if (Global.printAllEntities || pHAlrtDbStartShut.isPrintEntity()) {
						pInstanceShutdown.print();
					}
				}
			}
		}

		catch (Exception err) {
			// Any exception from parsing, lookups or the stores is printed and ends this line's
			// processing. Flags and records set before the failure stay as they are.
			err.printStackTrace();
		}

	}

	/**
	 * Print all the startup and shutdown databases
	 */
	public static void printAll() {
		printStartup();
		printShutdown();
	}

	/**
	 * Dump all startup db entries into Xml format
	 */

	public static void dumpXml() {

		FileWriter fstream = null;
		BufferedWriter out = null;

		try {
			// Opening a FileWriter on a path truncates an existing file, so each dump replaces the
			// previous one. Only startups are written here.
			fstream = new FileWriter(Properties.alertlogXMLFile);
			out = new BufferedWriter(fstream);
			dumpStartXml(out);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The buffered writer is closed first so its buffer is flushed before the underlying
			// file writer closes.
			try {
				if (null != out)
					out.close();
				if (null != fstream)
					fstream.close();
			} catch (IOException e) {
				Output.print("handleAlertDbStartShut : Exception in dumpXml while closing resources: " + e.getMessage());
			}

		}
	}

	/**
	 * Wraps the per-file startup elements from dumpStartupXml in startdb and startups elements.
	 * The caller owns the writer and closes it.
	 */
	public static void dumpStartXml(BufferedWriter out) throws IOException {

		out.write("<startdb>\n");
		out.write("<startups>\n");
		dumpStartupXml(out);
		out.write("</startups>\n");
		out.write("</startdb>\n");

	}

	/**
	 * Same wrapping as dumpStartXml, but for shutdowns, using shutdb and shutdowns elements.
	 */
	public static void dumpShutXml(BufferedWriter out) throws IOException {

		out.write("<shutdb>\n");
		out.write("<shutdowns>\n");
		dumpShutdownXml(out);
		out.write("</shutdowns>\n");
		out.write("</shutdb>\n");

	}

	/**
	 * Print all entities in the startup database
	 */
	public static void printStartup() throws DatabaseException {
		Output.print("In printStartup");
		// Set up index, cursor and counter to perform processing
		InstanceStartupDA tmpInstanceStartupDA = new InstanceStartupDA();
		// Logs the store's record count before listing. The listing itself goes through a separate
		// index obtained from DbManager.
		Output.print("aaa" + tmpInstanceStartupDA.pIdx.count());
		PrimaryIndex<InstanceStartupKey, InstanceStartup> pInstanceStartupIdx = DbManager.getInstance()
				.getAllEntitiesWithKeyClass(InstanceStartupKey.class, InstanceStartup.class);
		EntityCursor<InstanceStartup> pInstanceStartupCursor = pInstanceStartupIdx.entities();
		try {

			// An exception while iterating is printed and ends the listing early. The finally
			// block still closes the cursor.
			Iterator<InstanceStartup> it = pInstanceStartupCursor.iterator();

			while (it.hasNext()) {
				InstanceStartup pInstanceStartup = it.next();
				pInstanceStartup.print();

			}
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			// Close the cursor when done
			pInstanceStartupCursor.close();
		}
	}

	/**
	 * Print all entities in the shutdown database
	 */
	public static void printShutdown() throws DatabaseException {

		// Set up index, cursor and counter to perform processing
		PrimaryIndex<InstanceShutdownKey, InstanceShutdown> pInstanceShutdownIdx = DbManager.getInstance()
				.getAllEntitiesWithKeyClass(InstanceShutdownKey.class, InstanceShutdown.class);
		EntityCursor<InstanceShutdown> pInstanceShutdownCursor = pInstanceShutdownIdx.entities();

		try {

			// Shutdowns are printed in cursor order. A failure stops the listing, and the cursor
			// is still closed.
			Iterator<InstanceShutdown> it = pInstanceShutdownCursor.iterator();

			while (it.hasNext()) {
				InstanceShutdown pInstanceShutdown = it.next();
				pInstanceShutdown.print();

			}

		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			// Close the cursor when done
			pInstanceShutdownCursor.close();
		}
	}

	/**
	 * Picks a random hue at full saturation and brightness. getRGB returns an ARGB int whose alpha
	 * byte is 0xFF, so its hex form has eight digits, and substring(2) drops the alpha. Example:
	 * hue 0 gives 0xFFFF0000, then "ffff0000", then "#FF0000".
	 */
	public static String generateHexColor() {
		Random rnd = new Random();
		float hue = rnd.nextFloat();
		Color color = Color.getHSBColor(hue, 1.0f, 1.0f);
		return "#" + Integer.toHexString(color.getRGB()).substring(2).toUpperCase();
	}

	/**
	 * Writes timeline event objects, one track per file, covering the file's time span split at
	 * startups and shutdowns. pDateTrkMap maps a file name to a track key, and pTracks maps that
	 * key to the track number. Each object ends with a comma, the last one written included. Dates
	 * appear in Date.toString form.
	 */
	public static void dumpSimileJSON(BufferedWriter out, Map<String, String> pDateTrkMap, Map<String, Integer> pTracks) {
		// Walk all file entities
		FileEntityDA tmpFileEntityDA = new FileEntityDA();
		EntityCursor<FileEntity> tmpPFileEntityCursor = tmpFileEntityDA.pIdx.entities();

		FileEntity tmpPFileEntity = null;
		try {

			Iterator<FileEntity> tmpPFileEntityCursorIter = tmpPFileEntityCursor.iterator();

			String popUpJSONStr = null;

			while (tmpPFileEntityCursorIter.hasNext()) {
				/*************** for eg : *************
				 * {"start" : "1", "end" : "2", "durationEvent":true,"trackNum":"1","title":
				 * "a.txt" , "caption" : "a.txt"}, {"start" : "2", "end" : "3",
				 * "durationEvent":true,"trackNum":"1","title": "a.txt" , "caption" : "a.txt"},
				 * {"start" : "2", "end" : "3",
				 * "durationEvent":true,"trackNum":"2","title": "b.txt" , "caption" :
				 * "b.txt"}, {"start" : "1", "end" : "3",
				 * "durationEvent":true,"trackNum":"3","title": "c.txt" , "caption" : "c.txt"
				 * },
				 *
				 *****************************************/
				tmpPFileEntity = tmpPFileEntityCursorIter.next();
				// Files without a date pattern are skipped, as are files not listed in
				// pDateTrkMap.
				if (tmpPFileEntity.getDatePattern() == null)
					continue;

				if (!pDateTrkMap.containsKey(tmpPFileEntity.getFileName()))
					continue;

				List<InstanceShutdown> pallInstanceShutdownForFile = getSortedShutdownsForFile(tmpPFileEntity);
				InstanceStartup pIncompleteInstanceStartup = getIncompleteStartupForFile(tmpPFileEntity);

				InstanceStartup tmpPInstanceStartup = null;

				String trackFileName = tmpPFileEntity.getFileName();
				String track = pDateTrkMap.get(trackFileName);
				// The track key must be present in pTracks, since the Integer result is unboxed
				// directly.
				int intTrack = pTracks.get(track).intValue();

				Date startTime = tmpPFileEntity.getFirstTime();
				Date endTime = tmpPFileEntity.getLastTime();

				popUpJSONStr = "";
				// Walks the file's shutdowns in time order. Each shutdown's startup is fetched by
				// file name plus the startup time stored on the shutdown.
				for (int iInst = 0; iInst < pallInstanceShutdownForFile.size(); iInst++) {
					InstanceStartupKey pInstanceStartupKey = new InstanceStartupKey(trackFileName,
							pallInstanceShutdownForFile.get(iInst).getStartupTime());

					InstanceStartupDA tmpInstanceStartupDA = new InstanceStartupDA();
					tmpPInstanceStartup = tmpInstanceStartupDA.pIdx.get(pInstanceStartupKey);

					Date instShutDownTime = pallInstanceShutdownForFile.get(iInst).getShutdownTime();
					Output.print("shutdownTime : " + instShutDownTime + " startupTime : "
							+ pallInstanceShutdownForFile.get(iInst).getStartupTime() + " instanceStartup : " + tmpPInstanceStartup);
					Date instStartTime = tmpPInstanceStartup.getStartupTime();

					// For the first shutdown with a real startup: one segment runs from the file's
					// first time to the startup, then an up-icon segment runs from startup to
					// shutdown. With a dummy startup, a single plain segment runs from the file's
					// first time to the shutdown.
					if (iInst == 0) {
						if (tmpPInstanceStartup.getDummyStartup().equals("FALSE")) {
							popUpJSONStr += "{\"start\":\"" + startTime + "\", \"end\":\"" + instStartTime + "\", "
									+ "\"durationEvent\":true, \"trackNum\":\"" + intTrack + "\", " + "\"title\":\"" + track + "\", "
									+ "\"caption\":\"" + track + "\"" + "},";
							popUpJSONStr += "{\"start\":\"" + instStartTime + "\", \"end\":\"" + instShutDownTime + "\", "
									+ "\"durationEvent\":true, \"icon\":\"" + "http://icons-host.example/tfaweb/icons/arrow-up-double-3.png" + "\", \"trackNum\":\""
									+ intTrack + "\", " + "\"title\":\"" + track + "\", " + "\"caption\":\"" + track + "\"" + "},";
						} else {
							startTime = tmpPFileEntity.getFirstTime();
							popUpJSONStr += "{\"start\":\"" + startTime + "\", \"end\":\"" + instShutDownTime + "\", "
									+ "\"durationEvent\":true, \"trackNum\":\"" + intTrack + "\", " + "\"title\":\"" + track + "\", "
									+ "\"caption\":\"" + track + "\"" + "},";
						}
					} else if (iInst == pallInstanceShutdownForFile.size() - 1) {
						// For the last of two or more shutdowns: an up-icon segment from its
						// startup to the shutdown. If no incomplete startup follows, a down-icon
						// segment then runs from that shutdown to the file's last time.
						popUpJSONStr += "{\"start\":\"" + instStartTime + "\", \"end\":\"" + instShutDownTime + "\","
								+ " \"durationEvent\":true, \"icon\":\"" + "http://icons-host.example/tfaweb/icons/arrow-up-double-3.png" + "\", \"trackNum\":\""
								+ intTrack + "\", " + "\"title\":\"" + track + "\", " + "\"caption\":\"" + track + "\"" + "},";

						if (pIncompleteInstanceStartup == null) {
							popUpJSONStr += "{\"start\":\"" + instShutDownTime + "\", \"end\":\"" + endTime + "\","
									+ "\"durationEvent\":true, \"icon\":\"" + "http://icons-host.example/tfaweb/icons/arrow-down-double-3.png" + "\", \"trackNum\":\""
									+ intTrack + "\", " + "\"title\":\"" + track + "\", " + "\"caption\":\"" + track + "\"" + "},";
						}

					} else {
						// Shutdowns between the first and the last each add one up-icon segment
						// from their startup to their shutdown.
						popUpJSONStr += "{\"start\":\"" + instStartTime + "\", \"end\":\"" + instShutDownTime + "\", "
								+ "\"durationEvent\":true, \"icon\":\"" + "http://icons-host.example/tfaweb/icons/arrow-up-double-3.png" + "\", \"trackNum\":\""
								+ intTrack + "\", " + "\"title\":\"" + track + "\", " + "\"caption\":\"" + track + "\"" + "},";
					}
				}

				// An incomplete startup, a real startup with no closing shutdown, adds an up-icon
				// segment from it to the file's last time. If the file has no shutdowns at all, a
				// plain segment from the file's first time to that startup comes first.
				if (pIncompleteInstanceStartup != null) {
					Output.print("Incomplete startup time :  " + pIncompleteInstanceStartup.getStartupTime());
					if (pallInstanceShutdownForFile.size() == 0) {
						popUpJSONStr += "{\"start\":\"" + startTime + "\", \"end\":\"" + pIncompleteInstanceStartup.getStartupTime()
								+ "\", " + "\"durationEvent\":true, \"trackNum\":\"" + intTrack + "\", "
								+ "\"title\":\"" + track + "\", " + "\"caption\":\"" + track + "\"" + "},";
					}

					popUpJSONStr += "{\"start\":\"" + pIncompleteInstanceStartup.getStartupTime() + "\", \"end\":\"" + endTime
							+ "\", " + "\"durationEvent\":true, \"icon\":\"" + "http://icons-host.example/tfaweb/icons/arrow-up-double-3.png"
							+ "\", \"trackNum\":\"" + intTrack + "\", " + "\"title\":\"" + track + "\", " + "\"caption\":\"" + track
							+ "\"" + "},";
				}

				// With neither shutdowns nor an incomplete startup, the whole file appears as one
				// plain segment from its first to its last time.
				if (pallInstanceShutdownForFile.size() == 0 && pIncompleteInstanceStartup == null) {
					popUpJSONStr += "{\"start\":\"" + startTime + "\", \"end\":\"" + endTime + "\", "
							+ "\"durationEvent\":true, \"trackNum\":\"" + intTrack + "\", " + "\"title\":\"" + track + "\", "
							+ "\"caption\":\"" + track + "\"" + "},";
				}

				try {
					// A write failure is printed and the loop moves on to the next file. The
					// cursor is closed in finally either way.
					out.write(popUpJSONStr);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		} finally {
			// Close the cursor when done
			tmpPFileEntityCursor.close();
		}

	}

	/**
	 * Writes timeline event objects, not XML, in two passes. The first pass covers every shutdown.
	 * The second covers real startups that no shutdown refers to, each running to its file's last
	 * time. Tracks are numbered from "1" in the order files first appear among the shutdowns.
	 */
	public static void dumpSimileXml(BufferedWriter out) {
		EntityStore pStore = DbManager.getInstance().getEntityStore();
		// Load primary index for primary key access
		PrimaryIndex<InstanceShutdownKey, InstanceShutdown> pInstanceShutdownIdx = pStore
				.getPrimaryIndex(InstanceShutdownKey.class, InstanceShutdown.class);
		PrimaryIndex<InstanceStartupKey, InstanceStartup> pInstanceStartupIdx = pStore
				.getPrimaryIndex(InstanceStartupKey.class, InstanceStartup.class);
		EntityCursor<InstanceShutdown> pInstanceShutdownCursor = null;
		EntityCursor<InstanceStartup> pInstanceStartupCursor = null;
		Map<String, String> tracks = new HashMap<String, String>();
		int trackCount = 1;

		try {
			pInstanceShutdownCursor = pInstanceShutdownIdx.entities();
			pInstanceStartupCursor = pInstanceStartupIdx.entities();

			Iterator<InstanceShutdown> tmpPInstanceShutdownCursorIter = pInstanceShutdownCursor.iterator();
			InstanceShutdown tmpPInstanceShutdown = null;
			InstanceStartup tmpPInstanceStartup = null;

			while (tmpPInstanceShutdownCursorIter.hasNext()) {
				tmpPInstanceShutdown = tmpPInstanceShutdownCursorIter.next();
				Date startupTime = tmpPInstanceShutdown.getStartupTime();
				Date shutdownTime = tmpPInstanceShutdown.getShutdownTime();

				String trackFileName = tmpPInstanceShutdown.getFileName();
				String startTime = "";

				String track = "";
				// A file keeps the track number given on its first appearance. Example: shutdowns
				// from a, b, a give tracks "1", "2", "1".
				if (tracks.containsKey(trackFileName)) {
					track = tracks.get(trackFileName);
				} else {
					track = Integer.toString(trackCount);
					trackCount++;
					tracks.put(trackFileName, track);
				}

				String JSONStr = "";
				System.out.println("fileName : " + trackFileName + " shutdown = " + shutdownTime + " startup = " + startupTime
						+ " isdummy = " + startupTime.equals(shutdownTime));
				// A shutdown whose startup time equals its own time is drawn only when that
				// startup is a dummy. Otherwise the shutdown writes an empty string.
				if (startupTime.equals(shutdownTime)) {
					InstanceStartupKey pPrevRecInsIdx = new InstanceStartupKey(trackFileName,tmpPInstanceShutdown.getStartupTime());
					tmpPInstanceStartup = pInstanceStartupIdx.get(pPrevRecInsIdx);

					if (tmpPInstanceStartup.getDummyStartup().equals("TRUE")) {
						PrimaryIndex<String, FileEntity> pFileEntityIdx = pStore.getPrimaryIndex(String.class, FileEntity.class);
						FileEntity tmpFileEntity = pFileEntityIdx.get(trackFileName);
						startTime = tmpFileEntity.getFirstTime().toString();
						// dummy startup: show a five minute startup marker from the file's first timestamp
						Calendar calFT = Calendar.getInstance();
				        calFT.setTime(tmpFileEntity.getFirstTime());
				        calFT.add(Calendar.MINUTE, 5);
				        String ET = calFT.getTime().toString();
						JSONStr = "{\"start\":\"" + startTime + "\", \"end\":\"" + ET + "\", "
								+ "\"durationEvent\":true, \"trackNum\":\"" + track + "\", " + "\"color\":\"blue\", "
								+ "\"title\":\"" + trackFileName + "\", " + "\"caption\":\"" + trackFileName + "\"" + "},";

						// The second segment starts where the five-minute marker ends and runs to
						// the shutdown.
						JSONStr += "{\"start\":\"" + calFT.getTime() + "\", \"end\":\"" + shutdownTime + "\", "
								+ "\"durationEvent\":true, \"trackNum\":\"" + track + "\", " + "\"title\":\"" + trackFileName + "\", "
								+ "\"caption\":\"" + trackFileName + "\"" + "},";

					}
				} else {
					// An ordinary shutdown becomes one segment from its startup time to its
					// shutdown time.
					startTime = startupTime.toString();
					JSONStr += "{\"start\":\"" + startTime + "\", \"end\":\"" + shutdownTime + "\", "
							+ "\"durationEvent\":true, \"trackNum\":\"" + track + "\", " + "\"title\":\"" + trackFileName + "\", "
							+ "\"caption\":\"" + trackFileName + "\"" + "},";
				}

				try {
					out.write(JSONStr);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The first pass leaves the shutdown cursor exhausted, so a fresh one is opened for
			// the per-startup scans.
			pInstanceShutdownCursor.close();
			pInstanceShutdownCursor = null;
			pInstanceShutdownCursor = pInstanceShutdownIdx.entities();

			Iterator<InstanceStartup> tmpPInstanceStartupCursorIter = pInstanceStartupCursor.iterator();
			while (tmpPInstanceStartupCursorIter.hasNext()) {
				tmpPInstanceStartup = tmpPInstanceStartupCursorIter.next();
				Date startupTime = tmpPInstanceStartup.getStartupTime();
				String trackFileName = tmpPInstanceStartup.getFileName();
				boolean found = false;
				System.out.println("startup = " + startupTime + "isdummy = " + tmpPInstanceStartup.getDummyStartup().equals("FALSE"));
				// Dummy startups are skipped. A real startup is written only when no shutdown in
				// the whole store has its startup time.
				if (tmpPInstanceStartup.getDummyStartup().equals("FALSE")) {
					Iterator<InstanceShutdown> tmpPInstanceShutdownCursorIter1 = pInstanceShutdownCursor.iterator();
					while (tmpPInstanceShutdownCursorIter1.hasNext()) {
						InstanceShutdown lPInstanceShutdown = tmpPInstanceShutdownCursorIter1.next();
						if (lPInstanceShutdown.getStartupTime().equals(startupTime)) {
							found = true;
						}
					}
					// The scan leaves the cursor at its end, so it is reopened for the next startup.
					pInstanceShutdownCursor.close();
					pInstanceShutdownCursor = pInstanceShutdownIdx.entities();

					if (!found) {
						PrimaryIndex<String, FileEntity> pFileEntityIdx = pStore.getPrimaryIndex(String.class, FileEntity.class);
						FileEntity tmpFileEntity = pFileEntityIdx.get(trackFileName);
						Date endTime = tmpFileEntity.getLastTime();
						// The track comes from the map built in the first pass.
						String track = tracks.get(trackFileName);

						String JSONStr = "{\"start\":\"" + startupTime + "\", \"end\":\"" + endTime + "\", "
								+ "\"durationEvent\":true, \"trackNum\":\"" + track + "\", " + "\"title\":\"" + trackFileName + "\", "
								+ "\"caption\":\"" + trackFileName + "\"" + "},";
						try {
							out.write(JSONStr);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Closing and nulling both cursors here makes the finally block close them only when
			// an exception left them open.
			pInstanceShutdownCursor.close();
			pInstanceShutdownCursor = null;
			pInstanceStartupCursor.close();
			pInstanceStartupCursor = null;
		}
		finally {
			if (null != pInstanceShutdownCursor) {
				// Close the cursor when done
				pInstanceShutdownCursor.close();
			}
			if (null != pInstanceStartupCursor) {
				pInstanceStartupCursor.close();
			}
		}

	}

	/**
	 * Writes each shutdown's own dumpSimileData text, giving every file a track number and a
	 * colour at its first appearance. Colours come from generateHexColor, so they differ from run
	 * to run.
	 */
	public static void dumpShutdownSimileXml(BufferedWriter out) {
		EntityCursor<InstanceShutdown> pInstShutCursor = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(InstanceShutdownKey.class, InstanceShutdown.class).entities();

		Map<String, String> tracks = new HashMap<String, String>();
		Map<String, String> colorMap = new HashMap<String, String>();
		int trackCount = 1;
		String prevFileName = null;
		String fileName = null;
		String color = null;
		String track = null;

		try {

			Iterator<InstanceShutdown> itr = pInstShutCursor.iterator();

			while (itr.hasNext()) {
				InstanceShutdown inst = itr.next();

				// Both branches leave fileName holding the current record's name.
				if (prevFileName == null) {
					fileName = inst.getFileName();
				}else{
					prevFileName = fileName;
					fileName = inst.getFileName();
				}
				if (tracks.containsKey(fileName)) {
					track = tracks.get(fileName);
				} else {
					track = Integer.toString(trackCount);
					tracks.put(fileName, track);
					trackCount++;
				}
				if (colorMap.containsKey(fileName))
					color = colorMap.get(fileName);
				else {
					color = generateHexColor();
					colorMap.put(fileName, color);
				}
				System.out.println("SIMILE --->>> " + fileName + " " + track + " " + color);
				// A failed write is caught by the outer handler, which prints it and ends the
				// loop. The cursor is closed in finally.
				out.write(inst.dumpSimileData(track, fileName, color));
				prevFileName = fileName;
			}
		} catch (Exception err) {
			err.printStackTrace();

		} finally {
			// Close the cursor when done
			pInstShutCursor.close();
			System.out.println("tracks --->>> " + tracks);
		}

	}

	/**
	 * Dump all startup db entries into Xml format
	 */
	public static void dumpStartupXml(BufferedWriter out) throws DatabaseException {

		// Declarations
		String fileName = "EMPTY";
		Boolean first = true;

		// Set up index, cursor and counter to perform processing
		InstanceStartupDA tmpInstanceStartupDA = new InstanceStartupDA();
		EntityCursor<InstanceStartup> pInstanceStartupCursor = tmpInstanceStartupDA.pIdx.entities();

		try {

			Iterator<InstanceStartup> it = pInstanceStartupCursor.iterator();

			while (it.hasNext()) {
				InstanceStartup pInstanceStartup = it.next();

				// A file element is opened whenever the file name differs, ignoring case, from the
				// previous record's name. Records of one file are grouped only if the cursor
				// returns them consecutively. With no records, no file element is written.
				if (!fileName.equalsIgnoreCase(pInstanceStartup.getFileName())) {
					if (!first)
						out.write("</file>\n");
					else
						first = false;
					fileName = pInstanceStartup.getFileName();
					out.write("<file name='" + fileName + "'>" + "\n");

				}

				// Each record's own XML text is written inside the file element that is currently
				// open.
				out.write(pInstanceStartup.dumpXml());

			}

			// Close outer tag
			if (!first)
				out.write("</file>\n");

		} catch (Exception err) {
			err.printStackTrace();

		} finally {
			// Close the cursor when done
			pInstanceStartupCursor.close();
		}

	}

	/**
	 * Dump all shutdowns into an Xml format
	 */
	public static void dumpShutdownXml(BufferedWriter out) throws DatabaseException {

		// Set up index, cursor and counter to perform processing
		String fileName = "EMPTY";
		Boolean first = true;

		InstanceShutdownDA tmpInstanceShutdownDA = new InstanceShutdownDA();
		EntityCursor<InstanceShutdown> pInstanceShutCursor = tmpInstanceShutdownDA.pIdx.entities();

		try {

			Iterator<InstanceShutdown> itr = pInstanceShutCursor.iterator();

			while (itr.hasNext()) {
				InstanceShutdown inst = itr.next();

				Output.printTrace("fileName         : " + fileName, 3);
				Output.printTrace("fileName from DB : " + inst.getFileName(), 3);

				// Groups records under file elements the same way dumpStartupXml does: a new
				// element opens whenever the name differs, ignoring case, from the previous
				// record's name.
				if (!fileName.equalsIgnoreCase(inst.getFileName())) {
					if (!first)
						out.write("</file>\n");
					else
						first = false;
					fileName = inst.getFileName();
					out.write("<file name='" + fileName + "'>" + "\n");

				}
				out.write(inst.dumpXml());

			}

			// Close outer tag
			if (!first)
				out.write("</file>\n");

		} catch (Exception err) {
			err.printStackTrace();
		}

		finally {
			// Close the cursor when done
			pInstanceShutCursor.close();
		}

	}

	// Test procedure
	public static void main(String[] p) {
		// Properties.getInstance is called first with a home directory under drive C:. Both stores
		// are then printed, and the startup XML is written to Properties.alertlogXMLFile.
		Properties.getInstance("C:" + File.separator + "tfa_home");
		printAll();
		dumpXml();
	}

	/*
	 * sort the shutdown objects in order occurred according to file
	 */
	private static List<InstanceShutdown> getSortedShutdownsForFile(FileEntity pFileEntity) {

		// Collects every shutdown whose key file name matches, ignoring case, together with its
		// shutdown time. The whole shutdown store is scanned once.
		String catFileName = pFileEntity.getFileName();
		List<Date> dateList = new ArrayList<Date>();
		List<InstanceShutdown> originalObjlist = new ArrayList<InstanceShutdown>();
		List<InstanceShutdown> orderedObjlist = new ArrayList<InstanceShutdown>();

		EntityCursor<InstanceShutdown> pInstanceShutCursor = null;
		try {
			InstanceShutdownDA tmpInstShutDA = new InstanceShutdownDA();
			pInstanceShutCursor = tmpInstShutDA.pIdx.entities();
			Iterator<InstanceShutdown> itr = pInstanceShutCursor.iterator();

			while (itr.hasNext()) {
				InstanceShutdown tmpRec = itr.next();
				if (catFileName.equalsIgnoreCase(tmpRec.getKey().getFileName())) {
					dateList.add(tmpRec.getShutdownTime());
					originalObjlist.add(tmpRec);
				}
			}
		} finally {
			pInstanceShutCursor.close();
		}

		// sort the list
		Collections.sort(dateList);

		for (InstanceShutdown tmp : originalObjlist) {
			// get an index for each Object according to the sorted dates.
			orderedObjlist.add(dateList.indexOf(tmp.getShutdownTime()), tmp);
		}

		return orderedObjlist;
	}

	/**
	 * Returns the last startup, in cursor order, for the file that is real rather than dummy and
	 * that no shutdown refers to by startup time. Returns null when there is none. The file name
	 * must match exactly, case included.
	 */
	private static InstanceStartup getIncompleteStartupForFile(FileEntity pFileEntity) {

		boolean foundShutdown = false;
		InstanceStartup incompleteStartup = null;
		String catFileName = pFileEntity.getFileName();

		EntityCursor<InstanceStartup> pInstanceStartupCursor = null;
		EntityCursor<InstanceShutdown> pInstanceShutdownCursor = null;

		try {

			InstanceStartupDA tmpInstStartupDA = new InstanceStartupDA();
			pInstanceStartupCursor = tmpInstStartupDA.pIdx.entities();

			Iterator<InstanceStartup> tmpInstanceStartupCursorIter = pInstanceStartupCursor.iterator();

			while (tmpInstanceStartupCursorIter.hasNext()) {
				InstanceStartup tmpRec = tmpInstanceStartupCursorIter.next();
				foundShutdown = false;

				// A new shutdown cursor is opened and fully scanned for each real startup of the
				// file.
				if (catFileName.equals(tmpRec.getKey().getFileName()) && tmpRec.getDummyStartup().equals("FALSE")) {
					InstanceShutdownDA tmpInstShutDA = new InstanceShutdownDA();
					pInstanceShutdownCursor = tmpInstShutDA.pIdx.entities();
					Iterator<InstanceShutdown> itr = pInstanceShutdownCursor.iterator();

					while (itr.hasNext()) {
						InstanceShutdown tmpShutDownRec = itr.next();
						if (tmpShutDownRec.getStartupTime().equals(tmpRec.getStartupTime())) {
							foundShutdown = true;
						}
					}
					// Nulling the closed cursor means the finally block closes it only when an
					// exception left it open.
					pInstanceShutdownCursor.close();
					pInstanceShutdownCursor = null;

					if (!foundShutdown)
						incompleteStartup = tmpRec;
				}
			}
		} finally {
			pInstanceStartupCursor.close();
			if (null != pInstanceShutdownCursor) {
				pInstanceShutdownCursor.close();
			}
		}

		return incompleteStartup;
	}

	/**
	 * Numbers the files that have a date pattern from 1 upward in cursor order. A name already
	 * seen keeps its first number. Example: files a, b (no pattern), c give a=1, c=2.
	 */
	public static Map<String, Integer> getSimileTracks() {

		Map<String, Integer> pFileTrkMap = new HashMap<String, Integer>();
		String catFileName = null;
		int trackCount = 1;

		EntityCursor<FileEntity> pFileCursor = null;

		try {
			FileEntityDA pFileDA = new FileEntityDA();
			pFileCursor = pFileDA.pIdx.entities();

			Iterator<FileEntity> itr = pFileCursor.iterator();
			FileEntity tmpFileRec = null;
			while (itr.hasNext()) {
				tmpFileRec = itr.next();
				catFileName = tmpFileRec.getFileName();
				if (tmpFileRec.getDatePattern() == null)
					continue;

				if (!pFileTrkMap.containsKey(catFileName)) {
					pFileTrkMap.put(catFileName, trackCount);
					trackCount++;
				}
			}

		} finally {
			pFileCursor.close();
		}

		return pFileTrkMap;

	}

	/**
	 * When the event lies more than a week before now, deletes the startup returned by
	 * InstanceStartup.getLastStartup for the file if it is the one at the event's time. Callers
	 * store their new record afterwards, so the deletion never removes it, and the file's earlier
	 * startups, which its shutdowns refer to, stay. Events dated now or later change nothing.
	 */
	public void replaceOldStartup(Date instTime, String fileName){
		Date currentTime = Calendar.getInstance().getTime();
		if(currentTime.after(instTime)){
			InstanceStartup latestInstanceStartUp = null;
			// age in seconds; events less than a week old are left alone
			long diffInSecs = (currentTime.getTime() - instTime.getTime())/1000;
			// Example: an event 8 days back is 691200 seconds old and goes on to the check below.
			// One 3 days back is 259200 seconds old and returns here.
			if(diffInSecs < 604800){
				return;
			}
			latestInstanceStartUp = InstanceStartup.getLastStartup(fileName);
			if(latestInstanceStartUp != null && latestInstanceStartUp.getStartupTime().equals(instTime))
				InstanceStartup.deleteStartup(latestInstanceStartUp);
		}
	}

	/**
	 * Mirrors replaceOldStartup for shutdowns. When the shutdown lies at least a week before now,
	 * the file's latest shutdown from getLastShutdown is deleted if it has this exact time.
	 * Callers store their record right afterwards. Times now or in the future, and younger events,
	 * change nothing.
	 */
	public void replaceOldShutdown(Date shutdownTime, String fileName){
		Date currentTime = Calendar.getInstance().getTime();
		if(currentTime.after(shutdownTime)){
			InstanceShutdown latestInstanceShutdown = null;
			// age in seconds; events less than a week old are left alone
			long diffInSecs = (currentTime.getTime() - shutdownTime.getTime())/1000;
			// 604800 is 7 × 24 × 3600 seconds. A shutdown 10 days back, 864000 seconds, goes on to
			// the lookup.
			if(diffInSecs < 604800){
				return;
			}
			latestInstanceShutdown = InstanceShutdown.getLastShutdown(fileName);
			if(latestInstanceShutdown != null && latestInstanceShutdown.getShutdownTime().equals(shutdownTime))
				InstanceShutdown.deleteShutdown(latestInstanceShutdown);
		}
	}
}
