/*
 * Keeps per-event-type tracking records in memory, each an EventType found by a case-insensitive
 * match on its id. addEventInfo creates a record or refreshes a matching one, storing its line
 * count and Generic entity and setting its more-lines flag. The lookups read the first match,
 * while incrementLines and setParamValue change every match. getParamValue reports, as the strings
 * TRUE or FALSE, whether a matching record still has its more-lines flag set.
 */
package oracle.rat.tfa.analysis.Globals;

import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.type.EventType;
import oracle.rat.tfa.util.Output;

public class hGeneric extends GlobalWrapper {

	/**
	 * Defaults to false and is only stored and returned here.
	 */
	private Boolean printEntity = false;
	private Vector<EventType> eventType = new Vector<EventType>();

	public void addEventInfo(String pEvent, Integer pLines, Generic pGeneric) {

		Boolean amUpdate = false;
		Iterator<EventType> itEvent = eventType.iterator();

		// The loop does not stop at a match, so every record with this id is refreshed, and a new
		// one is appended only when none matched.
		while (itEvent.hasNext()) {
			EventType lEvent = itEvent.next();

			if (lEvent.getEventTypeId().equalsIgnoreCase(pEvent)) {
				Output.printTrace("Doing an Update of the Event", 2);
				lEvent.setLines(pLines);
				lEvent.setGenericEntity(pGeneric);
				// Marks the record as still taking lines, so getParamValue answers TRUE for this
				// id.
				lEvent.setMoreLines();
				amUpdate = true;

			}
		}

		if (!amUpdate) {
			EventType lNewEvent = new EventType(pEvent, pLines, pGeneric);
			Output.printTrace("Doing a True Add New", 2);
			eventType.add(lNewEvent);
		}

	}

	public Integer getLines(String pEvent) {
		Iterator<EventType> itEvent = eventType.iterator();

		while (itEvent.hasNext()) {
			EventType lEvent = itEvent.next();

			if (lEvent.getEventTypeId().equalsIgnoreCase(pEvent)) {
				return lEvent.getLines();
			}
		}
		// An unknown id reads as zero lines rather than null.
		return 0;
	}

	public Generic getGenericEntity(String pEvent) {

		Iterator<EventType> itEvent = eventType.iterator();

		while (itEvent.hasNext()) {
			EventType lEvent = itEvent.next();
			// Matches the id ignoring case, as the other lookups do. The first match wins, and an
			// unknown id gives null.
			if (lEvent.getEventTypeId().equalsIgnoreCase(pEvent)) {

				return (lEvent.getGenericEntity());
			}
		}

		return null;
	}

	public Integer incrementLines(String pEvent) {
		Iterator<EventType> itEvent = eventType.iterator();

		while (itEvent.hasNext()) {
			EventType lEvent = itEvent.next();
			if (lEvent.getEventTypeId().equalsIgnoreCase(pEvent)) {
				lEvent.incrementLines();
			}
		}

		// Always returns 0, whether or not any record matched.
		return 0;
	}

	@Override
	public String getParamValue(String pEventTypeId) { // boolean value

		Output.printTrace("In getParamValue for eventID : " + pEventTypeId, 4);
		Iterator<EventType> itEvent = eventType.iterator();

		while (itEvent.hasNext()) {
			Output.printTrace("In getParamValue While Loop ID : "
					+ pEventTypeId, 4);
			EventType lEvent = itEvent.next();
			printEvent(pEventTypeId);
			if (lEvent.getEventTypeId().equalsIgnoreCase(pEventTypeId)) {
				Output
						.printTrace("Found an Event for ID : " + pEventTypeId,
								4);
				// A match with the flag cleared does not end the search, so a later match with the
				// flag set still gives TRUE.
				if (lEvent.getMoreLines()) {
					return "TRUE";
				}
			}
		}
		return "FALSE"; // looked at all events but didnt find anyone
	}

	public void printEvent(String pEventTypeId) {

		Iterator<EventType> itEvent = eventType.iterator();
		if (!itEvent.hasNext()) {
			Output.printTrace("No Events to print", 2);
		}
		while (itEvent.hasNext()) {
			EventType lEvent = itEvent.next();
			if (lEvent.getEventTypeId().equalsIgnoreCase(pEventTypeId)) {
				Output.printTrace("Event Id    : " + lEvent.getEventTypeId(), 2);
				Output.printTrace("lines       : " + lEvent.getLines(), 2);
				Output.printTrace("more lines ?: " + lEvent.getMoreLines(), 2);
			}
		}

	}

	public void setParamValue(String pEventTypeId, boolean pMorelines) {

		for (EventType lEvent : eventType) {
			if (lEvent.getEventTypeId().equalsIgnoreCase(pEventTypeId)) {
				if (pMorelines == true) {
					lEvent.setMoreLines();
				} else {
					lEvent.unsetMorelines();
				}
			}

		}

	}

	/**
	 * Ignores all records and always answers TRUE.
	 */
	@Override
	public String getParamValue() {
		return "TRUE";
	}

	public void setPrintEntity(Boolean pPrintEntity) {
		printEntity = pPrintEntity;
	}

	public Boolean getPrintEntity() {
		return printEntity;

	}

}
