/*
 * A start line is a classic timestamp with an offset. The type is taken from the first ACTION
 * entry in the record, for example CONNECT from "ACTION :[7] 'CONNECT'".
 */
package oracle.rat.tfa.tnt.parsers;

import java.util.regex.Pattern;

/**
 * Database audit trail file: a timestamp line, then the record's NAME :[len] 'value' lines; the ACTION value is the type.
 * <pre>
 * Tue Dec 15 05:42:15 2026 +00:00
 * ACTION :[7] 'CONNECT'
 * </pre>
 */
public class DBAuditLogParser extends LineLogParser {

	public DBAuditLogParser() {
		super("^(?<ts>\\w{3} \\w{3} +\\d{1,2} \\d{2}:\\d{2}:\\d{2} \\d{4} [+-]\\d{2}:\\d{2})\\s*$", "EEE MMM d HH:mm:ss yyyy XXX");
		typeInText = Pattern.compile("ACTION\\s*:\\s*\\[\\d+\\]\\s*'([^']*)'");
	}
}
