/*
 * Holds one scan's flag as a string, TRUE or FALSE, starting at FALSE; the per-event getter
 * ignores its event id and returns the same value, so every event sees one shared flag.
 */
package oracle.rat.tfa.analysis.Globals;

/**
 * State a handler keeps between the lines of one scan. paramValue is "TRUE" or "FALSE"; a fresh
 * wrapper says "FALSE".
 */
public class GlobalWrapper {

	private String paramValue = "FALSE";
	private boolean printEntity = false;

	public String getParamValue() {
		return paramValue;
	}

	/** The value for an event; without events of its own, the wrapper's one value. */
	public String getParamValue(String pEventTypeId) {
		return getParamValue();
	}

	public void setParamValue(String pValue) {
		paramValue = pValue;
	}

	public boolean isPrintEntity() {
		return printEntity;
	}
}
