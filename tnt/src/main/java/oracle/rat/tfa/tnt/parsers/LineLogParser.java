/*
 * Subclasses differ only in the start regex, the date formats and, optionally, typeInText;
 * reading, grouping and hand-off are shared. parse calls startReading first, because that sets the
 * inherited reader and the outputFormat used by every later handMessage call. One message at a
 * time is built in a StringBuilder and handed on when the next start line or the end of input
 * arrives. The timestamp is then normalised by toDate and outputFormat.
 */
package oracle.rat.tfa.tnt.parsers;

import framework.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.Renderable;

/**
 * Base of the line-oriented parsers. A line that matches the start pattern begins a message. Its
 * named groups give the timestamp (ts), the type or severity (type, where the format has one) and
 * the first text (text, may be absent). Lines that do not match belong to the message before
 * them; lines before the first message are skipped. Each message goes to the MessageProcessor with
 * its timestamp rewritten in the processor's date format, or as read if no date format fits.
 */
public abstract class LineLogParser extends BaseFileParser {

	/** ISO 8601 forms, with or without milliseconds and offset. */
	protected static final String[] ISO_DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss" };

	/**
	 * Compiled once and matched against whole lines with matches(), so a start line must fit the
	 * regex from end to end.
	 */
	private final Pattern startPattern;
	/**
	 * English locale, so names such as Tue and Dec parse whatever the default locale is.
	 * Non-lenient, so an impossible date such as Feb 30 is rejected instead of rolled over.
	 */
	private final SimpleDateFormat[] dateFormats;
	/** Where the start line has no type group: a pattern whose group 1, found in the text, is the type. */
	protected Pattern typeInText;
	/**
	 * Rebuilt on each startReading from the processor's pattern, in the default locale.
	 */
	private SimpleDateFormat outputFormat;
	protected Task task;

	/**
	 * @param startRegex the pattern of a message's first line (whole line)
	 * @param dateFormats the SimpleDateFormat patterns of the ts group, tried in order
	 */
	protected LineLogParser(String startRegex, String... dateFormats) {
		startPattern = startRegex != null ? Pattern.compile(startRegex) : null;
		this.dateFormats = new SimpleDateFormat[dateFormats.length];
		for (int i=0; i<dateFormats.length; i++) {
			this.dateFormats[i] = new SimpleDateFormat(dateFormats[i], Locale.ENGLISH);
			this.dateFormats[i].setLenient(false);
		}
	}

	public void setTask(Task task) {this.task=task;}

	public Renderable[] parse(InputStream inputStream, String fileName, String entryName) throws IOException, InterruptedException {
		// Must come first: it sets the reader and the output format.
		startReading(inputStream);
		// ts and type hold the current message's start-line values until it is handed on.
		String ts=null, type=null, line;
		// text stays null until the first start line, which is how lines before it are skipped.
		StringBuilder text=null;
		while ((line = reader.readLine()) != null) {
			// Checked on every line, so an interrupt stops a long file promptly;
			// Thread.interrupted also clears the flag.
			checkInterrupted();
			Matcher m = startPattern.matcher(line);
			if (m.matches()) {
				// The previous message is handed on before its ts and type are overwritten.
				if (text != null)
					handMessage(ts, type, text.toString());
				ts = m.group("ts");
				// null when the regex has no type group.
				type = group(m, "type");
				String first = group(m, "text");
				// A start line without text leaves the builder empty, so the first continuation
				// line is appended without a leading newline. For example, "Tue Dec 15 05:42:15
				// 2026" followed by "ORA-00600: ..." gives the text "ORA-00600: ...".
				text = new StringBuilder(first != null ? first : "");
			} else if (text != null) {
				// Only separates lines once the builder holds something, so an empty first text
				// adds no blank first line.
				if (text.length() > 0)
					text.append('\n');
				text.append(line);
			}
		}
		// The last message has no following start line to trigger it, so it is handed on here.
		if (text != null)
			handMessage(ts, type, text.toString());
		// Messages go only to the processor; nothing is rendered from parsing itself.
		return new Renderable[0];
	}

	/**
	 * Sets up the reader (the stream stays open) and the processor's date format.
	 */
	protected void startReading(InputStream inputStream) {
		// Always decoded as UTF-8, whatever the platform default; the stream is not closed here.
		reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		outputFormat = new SimpleDateFormat(processor.getDateFormat());
	}

	protected void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted())
			throw new InterruptedException("parsing interrupted");
	}

	/**
	 * Matcher.group(String) throws IllegalArgumentException for a name the pattern lacks;
	 * returning null lets one parse loop serve patterns with or without type and text groups.
	 */
	private static String group(Matcher m, String name) {
		try {
			return m.group(name);
		} catch (IllegalArgumentException noSuchGroup) {
			return null;
		}
	}

	protected void handMessage(String ts, String type, String text) {
		// A ts group that did not take part gives null; it is passed on as an empty string, which
		// no date format accepts.
		if (ts == null)
			ts = "";
		// typeInText is consulted only when the start line supplied no type, and its first match
		// is taken.
		if (type == null && typeInText != null) {
			Matcher t = typeInText.matcher(text);
			if (t.find())
				type = t.group(1);
		}
		Date date = toDate(ts);
		// A timestamp that parsed is rewritten in the processor's format; otherwise the raw string
		// is passed on.
		processor.processMessage(date != null ? outputFormat.format(date) : ts, type, text);
	}

	/**
	 * Reads a timestamp with the parser's date formats after collapsing blanks and cutting
	 * fractions of a second to milliseconds; null if none fits the whole string.
	 */
	protected Date toDate(String ts) {
		// Runs of blanks, including the narrow no-break space that \s does not match, become one
		// space, and fractions are cut to three digits. For example, "2026-12-15 05:42:15.123456
		// +00:00" becomes "2026-12-15 05:42:15.123 +00:00", which the first trace format accepts.
		String s = ts.trim().replaceAll("[\\s\\u202f]+", " ").replaceAll("(\\.\\d{3})\\d+", "$1");
		for (SimpleDateFormat format : dateFormats) {
			ParsePosition pos = new ParsePosition(0);
			Date d = format.parse(s, pos);
			// The whole string must be consumed, so a format that reads only a prefix, for example
			// one without the offset, is rejected and the next one is tried.
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		return null;
	}
}
