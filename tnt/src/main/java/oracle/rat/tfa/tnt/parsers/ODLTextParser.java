/*
 * Configures the line parser with a regex for the bracketed header and the shared ISO_DATE_FORMATS
 * for its timestamp.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * ODL in its text form: "[timestamp] [component] [type:level] rest"; the rest (message id, module, supplemental fields and text) is the text.
 * <pre>
 * [2026-12-15T05:42:15.123+00:00] [server1] [ERROR] [MSG-000001] [core] [tid: 12] boot failed
 * </pre>
 */
public class ODLTextParser extends LineLogParser {

	public ODLTextParser() {
		// The type group stops at ':', so 'ERROR:1' yields ERROR, and everything after the type
		// bracket, such as '[] two', is kept as the text.
		super("^\\[(?<ts>\\d{4}-\\d{2}-\\d{2}T[^\\]]+)\\] \\[[^\\]]*\\] \\[(?<type>[^\\]:]*)(?::\\d+)?\\] ?(?<text>.*)$", ISO_DATE_FORMATS);
	}
}
