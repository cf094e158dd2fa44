/*
 * Configures the line parser; pid and thread are matched as single tokens and dropped, and only an
 * upper-case level is read as the type.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Web gate log: "yyyy/MM/dd@HH:mm:ss.SSS pid thread LEVEL text".
 * <pre>
 * 2026/12/15@05:42:15.123 4242 139 ERROR cannot reach access server
 * </pre>
 */
public class WebGateParser extends LineLogParser {

	public WebGateParser() {
		super("^(?<ts>\\d{4}/\\d{2}/\\d{2}@\\d{2}:\\d{2}:\\d{2}\\.\\d{3}) \\S+ \\S+ (?<type>[A-Z]+) (?<text>.*)$", "yyyy/MM/dd@HH:mm:ss.SSS");
	}
}
