/*
 * A line that starts with a date and time begins an entry. Lines before it, such as '#'
 * directives, are skipped. The type is the first three-digit number standing alone between blanks,
 * or at the end of the text.
 */
package oracle.rat.tfa.tnt.parsers;

import java.util.regex.Pattern;

/**
 * Access log of the WLSACCESS type, in the extended (W3C) format; '#' directive lines before the first entry are skipped.
 * <pre>
 * 2026-12-15	05:42:15	GET	/console	200
 * </pre>
 */
public class AccessWlsLogParser extends LineLogParser {

	public AccessWlsLogParser() {
		super("^(?<text>(?<ts>\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2})\\s.*)$", "yyyy-MM-dd HH:mm:ss");
		typeInText = Pattern.compile("\\s(\\d{3})(?:\\s|$)");
	}
}
