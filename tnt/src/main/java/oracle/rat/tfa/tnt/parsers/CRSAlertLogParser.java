/*
 * The colon after the millisecond timestamp is optional and the text on that line may be empty;
 * following lines are appended to the same message.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Clusterware alert log: a timestamp line, the text on the following lines.
 * <pre>
 * 2026-12-15 05:42:15.123: 
 * [crsd(4321)]CRS-1201:CRSD started on node node1.
 * </pre>
 */
public class CRSAlertLogParser extends LineLogParser {

	public CRSAlertLogParser() {
		super("^(?<ts>\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}):?\\s*(?<text>.*)$", "yyyy-MM-dd HH:mm:ss.SSS");
	}
}
