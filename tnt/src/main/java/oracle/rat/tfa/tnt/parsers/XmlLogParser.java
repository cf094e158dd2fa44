/*
 * Replaces the line regex of LineLogParser, which is given null, with a buffer loop. Lines collect
 * until an opening record tag and a later closing tag are both present, and each record cut out
 * between them gives its three fields to handMessage. A record may span several lines, and several
 * records may share one line. Messages go only to the processor, so parse returns an empty array.
 */
package oracle.rat.tfa.tnt.parsers;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.Renderable;

/**
 * Base of the XML formats: each record element is one message. A field is read from an
 * attribute of the record's opening tag or from a child element of that name.
 */
public abstract class XmlLogParser extends LineLogParser {

	private final Pattern open;
	private final String close;
	/** For the timestamp, type and text fields: the child element, then the attribute of that name. */
	private final Pattern[] tsField, typeField, textField;

	protected XmlLogParser(String record, String tsField, String typeField, String textField, String... dateFormats) {
		super(null, dateFormats);
		// '[\s>]' after the name keeps a longer element name that starts with the same letters,
		// like '<recordset', from matching.
		this.open = Pattern.compile("<" + record + "[\\s>]");
		this.close = "</" + record + ">";
		this.tsField = fieldPatterns(tsField);
		this.typeField = fieldPatterns(typeField);
		this.textField = fieldPatterns(textField);
	}

	private static Pattern[] fieldPatterns(String name) {
		// Child pattern: DOTALL and a lazy group let the value span lines and stop at the first
		// closing tag. Attribute pattern: group 1 captures the opening quote, and \1 requires the
		// same quote at the end.
		return new Pattern[] { Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL),
			Pattern.compile("\\s" + name + "\\s*=\\s*(['\"])(.*?)\\1") };
	}

	public Renderable[] parse(InputStream inputStream, String fileName, String entryName) throws IOException, InterruptedException {
		startReading(inputStream);
		StringBuilder buf = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			checkInterrupted();
			buf.append(line).append('\n');
			Matcher m = open.matcher(buf);
			int end;
			// Each pass takes the first opening tag and the first closing tag after it; if the
			// closing tag has not arrived yet, the inner loop stops and more lines are read.
			while (m.find() && (end = buf.indexOf(close, m.start())) >= 0) {
				String rec = buf.substring(m.start(), end);
				String text = field(rec, textField);
				handMessage(field(rec, tsField), field(rec, typeField), text != null ? text : "");
				// Removing everything through the closing tag makes the next search start after
				// this record and keeps the buffer small.
				buf.delete(0, end + close.length());
				m = open.matcher(buf);
			}
			// Text outside any record, such as '<log>', is dropped; a partly read record is kept
			// whole.
			if (!open.matcher(buf).find())
				buf.setLength(0);
		}
		return new Renderable[0];
	}

	/**
	 * The child element wins over the attribute; its value is trimmed, the attribute's is not;
	 * null when neither exists, and parse then uses "" for the text.
	 */
	private static String field(String rec, Pattern[] field) {
		Matcher m = field[0].matcher(rec);
		if (m.find())
			return unescape(m.group(1).trim());
		// Attributes are sought only in the opening tag, up to its first '>', so an attribute of a
		// child element is not taken.
		m = field[1].matcher(rec.substring(0, rec.indexOf('>')));
		return m.find() ? unescape(m.group(2)) : null;
	}

	private static String unescape(String s) {
		if (s.startsWith("<![CDATA[") && s.endsWith("]]>"))
			return s.substring(9, s.length() - 3);
		// &amp; is replaced last, so '&amp;lt;' becomes '&lt;' rather than '<'.
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
