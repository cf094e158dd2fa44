/*
 * Configures the line parser with WebLogicParser.DATE_FORMATS, so both parsers accept the same
 * timestamp variants; the text runs from the subsystem bracket onwards.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Server standard output of the WLSSTDOUT type: "<timestamp> <Severity> <subsystem> <id> <text>".
 * <pre>
 * &lt;Dec 15, 2026 5:42:15 AM UTC&gt; &lt;Error&gt; &lt;Deployer&gt; &lt;MSG-149205&gt; &lt;Failed to initialize the application&gt;
 * </pre>
 */
public class WLSStdOutParser extends LineLogParser {

	public WLSStdOutParser() {
		super("^<(?<ts>[^>]+)> <(?<type>[^>]*)> (?<text>.*)$", WebLogicParser.DATE_FORMATS);
	}
}
