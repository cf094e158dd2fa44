/*
 * The sender becomes the first line of the message text, and headers and body lines are appended
 * until the next "From " line with a valid timestamp.
 */
package oracle.rat.tfa.tnt.parsers;

/**
 * Mailbox (mbox) file: a "From sender date" line starts each mail; headers and body follow.
 * <pre>
 * From alice@example.com Tue Dec 15 05:42:15 2026
 * Subject: ERROR in nightly job
 * </pre>
 */
public class EmailLogParser extends LineLogParser {

	/** The date pattern of the "From " line, also the processors' default. */
	public static final String DEFAULT_DATE_FORMAT = "EEE MMM d HH:mm:ss yyyy";

	public EmailLogParser() {
		super("^From (?<text>\\S+) +(?<ts>\\w{3} \\w{3} +\\d{1,2} \\d{2}:\\d{2}:\\d{2} \\d{4})\\s*$", DEFAULT_DATE_FORMAT);
	}
}
