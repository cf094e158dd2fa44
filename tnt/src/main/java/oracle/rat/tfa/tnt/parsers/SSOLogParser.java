/*
 * Configures the line parser; the bracketed level is optional, so lines without it reach the
 * processor with a null type and everything after the timestamp as text.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Single sign-on server log: a Date.toString() timestamp, an optional [LEVEL], the text.
 * <pre>
 * Tue Dec 15 05:42:15 UTC 2026 [ERROR] login failed for user scott
 * </pre>
 */
public class SSOLogParser extends LineLogParser {

	public SSOLogParser() {
		super("^(?<ts>\\w{3} \\w{3} +\\d{1,2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}) (?:\\[(?<type>[A-Za-z]+)\\] )?(?<text>.*)$", "EEE MMM d HH:mm:ss zzz yyyy");
	}
}
