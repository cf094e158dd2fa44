/*
 * Pairs a regular expression that finds a timestamp at the start of a log line with the date
 * format that turns the matched text into a Date. match() first requires the expression to match
 * at position 0, then parses only the matched text. It uses a strict US-locale SimpleDateFormat,
 * or reads the text as an ISO-8601 date-time with offset when no format is given.
 */
package oracle.rat.tfa.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A timestamp format of a log: the expression that finds it at the start of a line, and the
 * date format that reads it (null for ISO-8601 times with an offset).
 */
public class DateFormatType {

    private String datePatternExpression;
    private Pattern pattern;
    private String dateFormat;

    public DateFormatType(String datePatternExpression, String dateFormat)
    {
        this.datePatternExpression = datePatternExpression;
        // Compiled once here, so match() reuses it for every line.
        this.pattern = Pattern.compile(datePatternExpression);
        this.dateFormat = dateFormat;
    }

    public String getDatePatternExpression()
    {
        return datePatternExpression;
    }

    /** The date the line starts with, or null. */
    public Date match(String line)
    {
        Matcher m = pattern.matcher(line);
        // lookingAt anchors the match at the start of the line but, unlike matches, allows any
        // text after it.
        if (!m.lookingAt())
            return null;
        try
        {
            if (dateFormat == null)
                return Date.from(OffsetDateTime.parse(m.group()).toInstant());
            // A new SimpleDateFormat on each call, since that class is not thread-safe; Locale.US
            // lets English day and month names parse under any default locale.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            // Strict parsing rejects matched text with impossible values, such as month 13,
            // instead of rolling it over.
            sdf.setLenient(false);
            return sdf.parse(m.group());
        }
        catch (ParseException | RuntimeException e)
        {
            // A match that cannot be parsed counts as no date.
            return null;
        }
    }
}
