/*
 * Configures the line parser like ODLTextParser, but with a repeated group that skips the
 * remaining bracketed fields.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Directory server logs in ODL text form: like ODLTEXT, but the bracketed header fields are left out of the text.
 * <pre>
 * [2026-12-15T05:42:15+00:00] [DIR] [NOTIFICATION:16] [] [LDAPD] [host: node1] [pid: 77] Main:: listener started
 * </pre>
 */
public class OIDODLTextParser extends LineLogParser {

	public OIDODLTextParser() {
		// (?: \[[^\]]*\])* consumes every further bracket, such as '[]' and '[host: h]', so only
		// 'Main:: one' is left as the text.
		super("^\\[(?<ts>\\d{4}-\\d{2}-\\d{2}T[^\\]]+)\\] \\[[^\\]]*\\] \\[(?<type>[^\\]:]*)(?::\\d+)?\\](?: \\[[^\\]]*\\])* ?(?<text>.*)$", ISO_DATE_FORMATS);
	}
}
