/*
 * The pattern matches host, ident, user, bracketed timestamp, quoted request and a three-digit
 * status; the whole line is captured as text, so the timestamp also stays in the message.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Apache-style access log (common or combined format); the status code is the type and the whole line the text.
 * <pre>
 * 127.0.0.1 - frank [15/Dec/2026:05:42:15 +0000] "GET /index.html HTTP/1.1" 200 2326
 * </pre>
 */
public class AccessLogParser extends LineLogParser {

	public AccessLogParser() {
		super("^(?<text>\\S+ \\S+ \\S+ \\[(?<ts>[^\\]]+)\\] \"[^\"]*\" (?<type>\\d{3}) .*)$", "dd/MMM/yyyy:HH:mm:ss Z");
	}
}
