/*
 * Configures the line parser for lines that start with '####'; the text runs from the subsystem
 * bracket, and the date formats are shared with WLSStdOutParser.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Server log of the WEBLOGIC type: "####<timestamp> <Severity> <subsystem> <host> ... <text>"; a message may run over several lines.
 * <pre>
 * ####&lt;Dec 15, 2026 5:42:15 AM UTC&gt; &lt;Error&gt; &lt;Deployer&gt; &lt;node1&gt; &lt;AdminServer&gt; &lt;main&gt; &lt;&gt; &lt;&gt; &lt;&gt; &lt;1765777335123&gt; &lt;MSG-149205&gt; &lt;Failed&gt;
 * </pre>
 */
public class WebLogicParser extends LineLogParser {

	/**
	 * Covers timestamps with or without a comma after the year and with or without ',SSS'
	 * milliseconds after the seconds; it is package-private so that WLSStdOutParser can reuse it.
	 */
	static final String[] DATE_FORMATS = { "MMM d, yyyy h:mm:ss a z", "MMM d, yyyy, h:mm:ss a z", "MMM d, yyyy, h:mm:ss,SSS a z", "MMM d, yyyy h:mm:ss,SSS a z" };

	public WebLogicParser() {
		super("^####<(?<ts>[^>]+)> <(?<type>[^>]*)> (?<text>.*)$", DATE_FORMATS);
	}
}
