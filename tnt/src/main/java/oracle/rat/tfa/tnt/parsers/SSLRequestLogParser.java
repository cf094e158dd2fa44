/*
 * Configures the line parser with no type group; the text group encloses the ts group, so each
 * whole line, timestamp included, is the text, and Z reads offsets like +0000.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * mod_ssl request log: "[timestamp] client protocol cipher request bytes"; the whole line is the text.
 * <pre>
 * [15/Dec/2026:05:42:15 +0000] 10.0.0.1 TLSv1.2 ECDHE-RSA-AES128-GCM-SHA256 "GET / HTTP/1.1" 512
 * </pre>
 */
public class SSLRequestLogParser extends LineLogParser {

	public SSLRequestLogParser() {
		super("^(?<text>\\[(?<ts>\\d{2}/\\w{3}/\\d{4}:\\d{2}:\\d{2}:\\d{2} [+-]\\d{4})\\] .*)$", "dd/MMM/yyyy:HH:mm:ss Z");
	}
}
