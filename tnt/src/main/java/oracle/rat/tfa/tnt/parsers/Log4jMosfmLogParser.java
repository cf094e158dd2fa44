/*
 * Configures the shared line parser with a regex whose named groups ts, type and text split each
 * line, and with the date pattern that reads ts.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * log4j layout "%d{dd MMM yyyy HH:mm:ss,SSS} %p [%t] %c - %m" (type LOG4JMOSFM).
 * <pre>
 * 15 Dec 2026 05:42:15,123 ERROR [main] com.example.Sync - upload failed
 * </pre>
 */
public class Log4jMosfmLogParser extends LineLogParser {

	public Log4jMosfmLogParser() {
		// The thread and category stay in the text, so '[m] c - one' is the text of a sample line.
		super("^(?<ts>\\d{1,2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2},\\d{3}) (?<type>[A-Z]+)\\s+(?<text>.*)$", "dd MMM yyyy HH:mm:ss,SSS");
	}
}
