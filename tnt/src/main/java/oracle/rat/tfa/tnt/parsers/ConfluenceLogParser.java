/*
 * The timestamp has a comma before the milliseconds and is followed by an upper-case level, which
 * becomes the type; everything after the level, thread included, is the text.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * log4j layout "%d %p [%t] %m" (type LOG4JCONF).
 * <pre>
 * 2026-12-15 05:42:15,123 ERROR [http-8080-1] [com.example.Render] Unable to render page
 * </pre>
 */
public class ConfluenceLogParser extends LineLogParser {

	public ConfluenceLogParser() {
		super("^(?<ts>\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3}) (?<type>[A-Z]+)\\s+(?<text>.*)$", "yyyy-MM-dd HH:mm:ss,SSS");
	}
}
