/*
 * Finds where a log scan should resume by a binary search over byte offsets: each probe skips to
 * the next whole line, reads forward to the first line that carries a date and compares that date
 * with the cutoff. When the search settles, the byte offset it found is turned into a character
 * count by decoding the file up to that point, because the caller skips characters, not bytes.
 * Dates are read through MatchDates, so probing can also set the file's date pattern.
 */
package oracle.rat.tfa.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.Date;

import org.apache.commons.io.input.BoundedInputStream;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.MatchDates;

/**
 * Finds, by a binary search over the byte offsets of a log file, where the first line dated after
 * a given time starts, so that a resumed scan starts there.
 */
public class RandomFileReader {

    private FileEntity fileEntity;

    public RandomFileReader(FileEntity fileEntity)
    {
        this.fileEntity = fileEntity;
    }

    /**
     * Where the first line whose date is after the given one starts, as the number of characters
     * a reader of the file (default charset) skips to get there; all of them when no line is.
     */
    public long binarySearch(Date after) throws IOException
    {
        try (RandomAccessFile raf = new RandomAccessFile(fileEntity.getFileName(), "r"))
        {
            // The search relies on dates rising through the file, and it finds the lowest position
            // whose next dated line is after the cutoff.
            long lo = 0, hi = raf.length();
            while (lo < hi)
            {
                long mid = (lo + hi) / 2;
                long[] found = firstDatedLine(raf, mid, after);
                // Example: with 1000 bytes and mid 500, a next dated line at 520 dated before the
                // cutoff gives lo = 501; one dated after it gives hi = 500.
                if (found == null || found[1] > 0)
                    hi = mid;
                else
                    lo = mid + 1;
            }
            // Probes the final position once more to get where that line starts; null means no
            // line qualifies, so the whole file is skipped.
            long[] found = firstDatedLine(raf, lo, after);
            long offset = found == null ? raf.length() : found[0];
            // the caller skips characters: count those the bytes before the offset decode to
            try (Reader r = new InputStreamReader(BoundedInputStream.builder().setPath(fileEntity.getFileName()).setMaxCount(offset).get()))
            {
                // skip on a reader bounded to offset bytes counts decoded characters, which is
                // fewer than offset when the text holds multibyte characters.
                return r.skip(Long.MAX_VALUE);
            }
        }
    }

    /**
     * The first dated line starting at or after pos: {its offset, 1 if its date is after the
     * given one, else 0}; null when there is none.
     */
    private long[] firstDatedLine(RandomAccessFile raf, long pos, Date after) throws IOException
    {
        if (pos > 0)
        {
            // Reading from pos-1 to the end of that line discards a partial line; if pos already
            // starts a line, the byte before it is the previous line's end, so the line at pos is
            // kept.
            raf.seek(pos - 1);
            raf.readLine();
        }
        else
            raf.seek(0);
        MatchDates md = MatchDates.getInstance();
        while (true)
        {
            long start = raf.getFilePointer();
            String line = raf.readLine();
            if (line == null)
                return null;
            // Lines without a date are passed over, so a probe lands on the next line that carries
            // a timestamp.
            DateSearchResult dsr = md.searchForDate(line.trim(), fileEntity);
            if (dsr != null)
                return new long[] { start, dsr.getDateFound().after(after) ? 1 : 0 };
        }
    }
}
