/*
 * Configures the XML parser to treat each record element as one message, taking date, level and
 * message from child elements, with the shared ISO_DATE_FORMATS.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * java.util.logging XMLFormatter output: a record element per message, date, level and message as child elements.
 * <pre>
 * &lt;record&gt;&lt;date&gt;2026-12-15T05:42:15.123Z&lt;/date&gt;&lt;millis&gt;1765777335123&lt;/millis&gt;&lt;level&gt;SEVERE&lt;/level&gt;&lt;message&gt;disk full&lt;/message&gt;&lt;/record&gt;
 * </pre>
 */
public class XMLParser extends XmlLogParser {

	public XMLParser() {
		super("record", "date", "level", "message", ISO_DATE_FORMATS);
	}
}
