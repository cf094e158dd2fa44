/*
 * Configures the line parser; the process id after the time is matched but dropped, and \s+ allows
 * the padding after a short level such as '[info]'.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * mod_ssl engine log: "[dd/MMM/yyyy HH:mm:ss pid] [level] text".
 * <pre>
 * [15/Dec/2026 05:42:15 04242] [error] SSL handshake failed
 * </pre>
 */
public class SSLEngineLogParser extends LineLogParser {

	public SSLEngineLogParser() {
		super("^\\[(?<ts>\\d{2}/\\w{3}/\\d{4} \\d{2}:\\d{2}:\\d{2}) \\d+\\] \\[(?<type>\\w+)\\]\\s+(?<text>.*)$", "dd/MMM/yyyy HH:mm:ss");
	}
}
