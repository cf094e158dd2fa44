package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.hGeneric;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.entitykey.GenericKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Handles lines for generic event types. A line matching the search string starts a new stored
 * entity. Other lines are appended to the entity last started for that event type.
 */
public class handleGeneric extends ClassWrapper {

	@Override
	public void run(FileEntity pFileEntity, String pLineToProcess,
			Date pDateOfLine, SearchString pSearch, hGeneric gGeneric) {

		try {

			String lEventTypeId = pSearch.getEventId();
			String lSearchEndString = pSearch.getSearchEndString();
			// A non-numeric line count throws here and lands in the catch below, so the whole line
			// is skipped.
			Integer lLinesToProcess = Integer.parseInt(pSearch
					.getLinesToProcess());
			Integer lNumberOfEntries = 0;

			GenericDA gDA = new GenericDA();

			Output.printTrace(
					"String in handlegeneric is  : "
							+ pLineToProcess, 2);

			// this is a new line to be added

			if (pLineToProcess.matches(pSearch.getSearchString())) {
				Output.printTrace("Handling New Generic : " + lEventTypeId, 2);
				// Probes sequence numbers from 1 up for the same file, timestamp and event type,
				// and the first unused one goes to the new entity.
				for (int i = 1; ; i++) {
					GenericKey gk = new GenericKey(pFileEntity.getFileName(),
							pDateOfLine, lEventTypeId, i);
					Output.printTrace("About to get the Key - Count is : " + i,
							3);
					Generic gentry = gDA.pIdx.get(gk);
					if (gentry == null) {
						Output.printTrace("Did not find an Entry - Count is : "
								+ i, 3);
						lNumberOfEntries = i;
						break;
					} else {
						Output.printTrace("Found an Entry - Count is : " + i, 2);
					}

					// now if you got here, then you have a valid entry
					// so if you are asked to print all entries then
					// print this one.
					if (Global.printAllEntities || gGeneric.getPrintEntity()) {
						gentry.print();
					}
				}

				Generic gNew = new Generic(pFileEntity.getFileName(),
						pDateOfLine, pLineToProcess, lEventTypeId,
						lLinesToProcess, lNumberOfEntries);

				gDA.pIdx.put(gNew);
				// Replaces any entity already tracked for this event type, so following lines
				// attach to the newest start.
				gGeneric.addEventInfo(lEventTypeId, lLinesToProcess, gNew);
				Output.printTrace(
						"Just added hGeneric.Event for : " + lEventTypeId, 3);
				return;

			} else { // must be or adding lines to existing entity
				Output.printTrace("Should be adding new lines", 3);

				Output.printTrace("EventTypeId : " + lEventTypeId, 3);
				Generic gRetrievedEntity = gGeneric
						.getGenericEntity(lEventTypeId);

				if (gRetrievedEntity != null) {
					Output.printTrace("linecount : " + lLinesToProcess
							+ " :: from Entity : "
							+ gRetrievedEntity.getNumberOfLines(), 2);
					// Appends only while the entity holds fewer lines than configured. With 5
					// configured, the sixth line ends the event instead of being added.
					if (lLinesToProcess > gRetrievedEntity.getNumberOfLines()) {
						gRetrievedEntity.addLine(pLineToProcess);
						gRetrievedEntity.setEventLastTime(pDateOfLine);
						// Writes the grown entity back to the index under its key.
						gDA.pIdx.put(gRetrievedEntity);
					} else { // lines processed is smaller then amount of lines
								// in the entity so dont add it!

						gGeneric.setParamValue(lEventTypeId, false);
						// we are done
						if (Global.printAllEntities || gGeneric.getPrintEntity()) {
							gRetrievedEntity.print();
						}

					}

				}

				else { // no entity is tracked for this event type
					Output.printTrace("+++++ It is null here ++++++", 2);
					// No event is tracked for this type, so the line is dropped and the end string
					// is not checked.
					return;
				}
				// last of all either addlines or not, check to see if
				// search ended

				if (pLineToProcess.matches(lSearchEndString)) {
					// This check runs after the append, so the closing line itself is kept when
					// still under the limit.
					Output.printTrace("Found End String : " + lSearchEndString,
							3);
					gGeneric.setParamValue(lEventTypeId, false);
					// we are done
					if (!Global.printAllEntities && !gGeneric.getPrintEntity()) {
						return;
					}
					gRetrievedEntity.print();

				}

			} // end of else for non lSearchString
			// end of try loop
		} catch (Exception e) {
			// Any failure only prints the trace, and the caller goes on with the next line.
			e.printStackTrace();
		}

	}

	public static void printAll() {

		printGeneric();
	}

	public static void dumpXml() {

		// generic.xml
		FileWriter lGenericFw = null;
		BufferedWriter lGenericBw = null;

		try {
			lGenericFw = new FileWriter(Properties.genericXMLFile);
			lGenericBw = new BufferedWriter(lGenericFw);

			// write the wrapped events through the overload
			dumpXml(lGenericBw);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the buffered writer first pushes its pending output into the file writer
				// before that one is closed.
				if (null != lGenericBw) {
					lGenericBw.close();
				}
				if (null != lGenericFw) {
					lGenericFw.close();
				}
			} catch (IOException e) {
				Output
						.print("handleGeneric : Exception in dumpXml while closing resources: "
								+ e.getMessage());
			}
		}
	}

	public static void dumpXml(BufferedWriter pGenericBw) throws IOException {

		pGenericBw.write("<genericevents>\n");
		// Errors while writing entities are caught inside, so the closing tag is still written.
		dumpGenericXml(pGenericBw);
		pGenericBw.write("</genericevents>\n");
	}

	// main printing calls

	static public void printGeneric() throws DatabaseException {
		EntityCursor<Generic> entityRoot = null;

		// Opening the cursor sits outside the try, so a failure here propagates as
		// DatabaseException.
		entityRoot = DbManager.getInstance()
				.getAllEntitiesWithKeyClass(GenericKey.class, Generic.class)
				.entities();

		try {
			for (Generic gentry : entityRoot) {
				gentry.print();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed even after an error, releasing its database resources.
			entityRoot.close();

		}
	}

	// now for the xml entries

	static public void dumpGenericXml(BufferedWriter pGenericBw)
			throws DatabaseException {

		EntityCursor<Generic> entityRoot = null;

		entityRoot = DbManager.getInstance()
				.getAllEntitiesWithKeyClass(GenericKey.class, Generic.class)
				.entities();
		try {
			for (Generic gentry : entityRoot) {
				pGenericBw.write(gentry.dumpXml());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			entityRoot.close();

		}
	}

	/**
	 * Properties must be loaded before the dump reads the output file path.
	 */
	public static void main(String[] args) {
		// OK but needs some properties first...
		Properties.getInstance("C:" + File.separator + "tfa_home");

		printAll();
		dumpXml();

	}

}
