/*
 * A start line is a month, day, year, optional comma, 12-hour time and AM/PM, with a normal or
 * narrow no-break space before AM/PM. The type is the level at the start of the first message line
 * that begins with a level and a colon.
 */
package oracle.rat.tfa.tnt.parsers;

import java.util.regex.Pattern;

/**
 * java.util.logging SimpleFormatter output: a timestamp and source line, then "LEVEL: text".
 * <pre>
 * Dec 15, 2026 5:42:15 AM com.example.Service start
 * SEVERE: cannot bind port
 * </pre>
 */
public class JDKLogParser extends LineLogParser {

	public JDKLogParser() {
		super("^(?<ts>\\w{3} \\d{1,2}, \\d{4},? \\d{1,2}:\\d{2}:\\d{2}[\\s\\u202f][AP]M) (?<text>.*)$", "MMM d, yyyy h:mm:ss a", "MMM d, yyyy, h:mm:ss a");
		typeInText = Pattern.compile("(?m)^(SEVERE|WARNING|INFO|CONFIG|FINEST|FINER|FINE):");
	}
}
