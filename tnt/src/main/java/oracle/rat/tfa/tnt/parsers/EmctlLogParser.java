/*
 * The leading pid and " :: " are dropped; the timestamp ends at "::" and the rest of the line is
 * the text.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * emctl log: "pid :: timestamp::text".
 * <pre>
 * 4242 :: Tue Dec 15 05:42:15 2026::ERROR: agent unreachable
 * </pre>
 */
public class EmctlLogParser extends LineLogParser {

	public EmctlLogParser() {
		super("^\\d+ :: (?<ts>\\w{3} \\w{3} +\\d{1,2} \\d{2}:\\d{2}:\\d{2} \\d{4})::\\s*(?<text>.*)$", "EEE MMM d HH:mm:ss yyyy");
	}
}
