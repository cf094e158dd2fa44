/*
 * Configures the line parser with no type group, so messages of this format reach the processor
 * with a null type.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Process manager log: "yy/MM/dd HH:mm:ss text".
 * <pre>
 * 26/12/15 05:42:15 [ons-connect] Connection 1,node2,6200 failed
 * </pre>
 */
public class OPMNParser extends LineLogParser {

	public OPMNParser() {
		super("^(?<ts>\\d{2}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}) (?<text>.*)$", "yy/MM/dd HH:mm:ss");
	}
}
