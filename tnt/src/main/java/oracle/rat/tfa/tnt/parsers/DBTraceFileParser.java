/*
 * A start line is "*** " followed by a date, a space or T, a time with fractions and an optional
 * offset, with or without a blank before it. The six formats cover these combinations, and the
 * fractions are cut to milliseconds before any format is tried.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Database trace file: each "*** timestamp" line starts a section; the header lines before the first one are skipped.
 * <pre>
 * *** 2026-12-15 05:42:15.123456 +00:00
 * ORA-07445: exception encountered: core dump
 * </pre>
 */
public class DBTraceFileParser extends LineLogParser {

	public DBTraceFileParser() {
		super("^\\*\\*\\* (?<ts>\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}\\.\\d+(?: ?[+-]\\d{2}:\\d{2})?)\\s*(?<text>.*)$",
			"yyyy-MM-dd HH:mm:ss.SSS XXX", "yyyy-MM-dd HH:mm:ss.SSSXXX", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss.SSS XXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	}
}
