/*
 * Configures the line parser so that only the snapshot header lines match; the regex has no type
 * or text group.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * OS watcher archive file: each "zzz ***date" line starts a snapshot; its output lines are the text.
 * <pre>
 * zzz ***Tue Dec 15 05:42:15 UTC 2026
 * procs -----------memory----------
 * </pre>
 */
public class OSWatcherLogParser extends LineLogParser {

	public OSWatcherLogParser() {
		// The first format reads dates that carry a zone name such as UTC, the second reads those
		// without one.
		super("^zzz \\*\\*\\*(?<ts>.*\\d{4})\\s*$", "EEE MMM d HH:mm:ss zzz yyyy", "EEE MMM d HH:mm:ss yyyy");
	}
}
