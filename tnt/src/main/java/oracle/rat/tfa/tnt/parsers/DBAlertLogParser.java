/*
 * A start line holds only a timestamp, either the classic day-name form or ISO with fractions and
 * an offset. There is no text group, so the message text is just the lines that follow.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Database alert log: a line holding only the timestamp (classic or ISO form), the text on the following lines.
 * <pre>
 * Tue Dec 15 05:42:15 2026
 * ORA-00600: internal error code, arguments: [1234]
 * </pre>
 */
public class DBAlertLogParser extends LineLogParser {

	public DBAlertLogParser() {
		super("^(?<ts>\\w{3} \\w{3} +\\d{1,2} \\d{2}:\\d{2}:\\d{2} \\d{4}|\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d+[+-]\\d{2}:\\d{2})\\s*$",
			"EEE MMM d HH:mm:ss yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	}
}
