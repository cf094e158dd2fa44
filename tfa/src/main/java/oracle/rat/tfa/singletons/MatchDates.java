/*
 * Holds one shared, ordered list of timestamp formats and reports the first one that matches the
 * start of a line. searchForDate tries every format in order and records the matching expression
 * on the file the first time one is found. searchReuseFormat tests one format already known for a
 * file without trying the others.
 */
package oracle.rat.tfa.singletons;

import java.util.Date;
import java.util.Vector;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.DateSearchResult;

/**
 * The timestamp formats of the logs scanned: database alert logs ("Mon Dec 14 10:00:00 2026" and
 * "2026-12-14T10:00:00.123456+00:00") and cluster alert logs ("2026-12-14 10:00:00.123"). A date
 * counts when a line starts with it.
 */
public class MatchDates {

    private static MatchDates instance;

    private Vector<DateFormatType> formats = new Vector<DateFormatType>();

    /**
     * The order of the adds is the order searchForDate tries them; the second format has no date
     * format, so DateFormatType reads it as an ISO-8601 date-time with offset.
     */
    private MatchDates()
    {
        formats.add(new DateFormatType("[A-Z][a-z]{2} [A-Z][a-z]{2} {1,2}\\d{1,2} \\d{2}:\\d{2}:\\d{2} \\d{4}",
                                       "EEE MMM d HH:mm:ss yyyy"));
        formats.add(new DateFormatType("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?[+-]\\d{2}:\\d{2}", null));
        formats.add(new DateFormatType("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}", "yyyy-MM-dd HH:mm:ss.SSS"));
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized MatchDates getInstance()
    {
        if (instance == null)
            instance = new MatchDates();
        return instance;
    }

    /** Tries every format; the first that finds a date also becomes the file's date pattern. */
    public DateSearchResult searchForDate(String line, FileEntity file)
    {
        for (DateFormatType dft : formats)
        {
            Date date = dft.match(line);
            if (date != null)
            {
                // Only a file without a pattern gets one, so the first format matched in a file
                // stays its pattern even when later lines match another.
                if (file != null && file.getDatePattern() == null)
                    file.setDatePattern(dft.getDatePatternExpression());
                return new DateSearchResult(date, dft);
            }
        }
        // null when no format matches at the start of the line.
        return null;
    }

    public DateSearchResult searchReuseFormat(String line, DateFormatType dft)
    {
        Date date = dft.match(line);
        return date == null ? null : new DateSearchResult(date, dft);
    }
}
