/*
 * Returns the date together with the format that found it, so a caller can pass that format to
 * searchReuseFormat for later lines of the same file.
 */
package oracle.rat.tfa.util;

import java.util.Date;

import oracle.rat.tfa.type.DateFormatType;

/**
 * A date found in a line, and the format that found it.
 */
public class DateSearchResult {

    private Date dateFound;
    private DateFormatType dft;

    public DateSearchResult(Date dateFound, DateFormatType dft)
    {
        this.dateFound = dateFound;
        this.dft = dft;
    }

    public Date getDateFound()
    {
        return dateFound;
    }

    public DateFormatType getDft()
    {
        return dft;
    }
}
