/*
 * An optional "module:" prefix inside the second brackets is skipped, leaving the level as the
 * type. The fractional format is tried first, and the plain one handles seconds without a
 * fraction.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Apache-style error log, with an optional module before the level and fractions of a second.
 * <pre>
 * [Tue Dec 15 05:42:15.123456 2026] [core:error] [pid 42] [client 10.0.0.1:5050] File does not exist
 * </pre>
 */
public class ErrorLogParser extends LineLogParser {

	public ErrorLogParser() {
		super("^\\[(?<ts>\\w{3} \\w{3} +\\d{1,2} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)? \\d{4})\\] \\[(?:[^\\]:]*:)?(?<type>[^\\]]+)\\] (?<text>.*)$",
			"EEE MMM d HH:mm:ss.SSS yyyy", "EEE MMM d HH:mm:ss yyyy");
	}
}
