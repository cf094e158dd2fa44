/*
 * Configures the XML parser to treat each msg element as one record, reading time and type from
 * attributes or children and the text from txt, with the shared ISO_DATE_FORMATS.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * ODL in its XML form: a msg element per message, time and type as attributes, the text in txt.
 * <pre>
 * &lt;msg time='2026-12-15T05:42:15.123+00:00' comp_id='J2EE' type='ERROR' host_id='node1'&gt;&lt;txt&gt;cannot deploy&lt;/txt&gt;&lt;/msg&gt;
 * </pre>
 */
public class ODLParser extends XmlLogParser {

	public ODLParser() {
		super("msg", "time", "type", "txt", ISO_DATE_FORMATS);
	}
}
