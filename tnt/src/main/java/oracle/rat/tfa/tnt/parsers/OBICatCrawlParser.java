/*
 * Configures the line parser for this format; the level word before the colon becomes the type,
 * and timestamps carry whole seconds without milliseconds.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Catalog crawl log: "[timestamp] Level: text".
 * <pre>
 * [2026-12-15 05:42:15] Error: object /shared/report is corrupt
 * </pre>
 */
public class OBICatCrawlParser extends LineLogParser {

	public OBICatCrawlParser() {
		super("^\\[(?<ts>\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})\\] (?<type>[A-Za-z]+): (?<text>.*)$", "yyyy-MM-dd HH:mm:ss");
	}
}
