/*
 * A bracketed thread sits between the timestamp and the level. The level becomes the type, and the
 * logger name plus the message make the text.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Grid control log4j layout "%d [%t] %p %c - %m".
 * <pre>
 * 2026-12-15 05:42:15,123 [EMUI_05_42_15] ERROR em.console - page failed
 * </pre>
 */
public class EMGCLogParser extends LineLogParser {

	public EMGCLogParser() {
		super("^(?<ts>\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3}) \\[[^\\]]*\\] (?<type>[A-Z]+)\\s+(?<text>.*)$", "yyyy-MM-dd HH:mm:ss,SSS");
	}
}
