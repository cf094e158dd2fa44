/*
 * Builds a multi-line event. The constructor takes the matched line and later lines are appended
 * with addLine, while setEventLastTime tracks the time of the newest one. The key carries the
 * file, start time, event type and a sequence number. deleteAllbyFile clears every event of a file
 * before it is analysed again. print and dumpXml write the lines in the order they were added.
 */
package oracle.rat.tfa.entity;

import java.util.ArrayList;
import java.util.Date;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.entity.entitykey.GenericKey;
import oracle.rat.tfa.util.Output;

/**
 * A generic multi-line event: the matched line and the lines after it, up to its line count.
 */
@Entity
public class Generic {

    @PrimaryKey
    private GenericKey key;
    /**
     * Stored with the event but not compared against the line count anywhere here.
     */
    private Integer linesToProcess;
    private Date eventLastTime;
    /**
     * The matched line is added by the constructor, so getNumberOfLines is at least 1 for a
     * constructed event.
     */
    private ArrayList<String> lines = new ArrayList<String>();

    private Generic()
    {
    }

    public Generic(String fileName, Date eventTime, String line, String eventTypeId, Integer linesToProcess, Integer sequence)
    {
        // The sequence number keeps apart events of the same type that start at the same time in
        // the same file.
        this.key = new GenericKey(fileName, eventTime, eventTypeId, sequence);
        this.linesToProcess = linesToProcess;
        this.eventLastTime = eventTime;
        lines.add(line);
    }

    public int getNumberOfLines() { return lines.size(); }
    public void addLine(String line) { lines.add(line); }
    public void setEventLastTime(Date eventLastTime) { this.eventLastTime = eventLastTime; }

    /** Deletes the generic events of the file. */
    public static void deleteAllbyFile(String fileName)
    {
        // Walks every stored generic event, so its cost grows with all files, not just this one.
        // It gathers the matching keys first and deletes them only after the cursor is closed, so
        // no delete runs while the cursor is open. No match means nothing is deleted.
        GenericDA da = new GenericDA();
        ArrayList<GenericKey> keys = new ArrayList<GenericKey>();
        EntityCursor<Generic> cursor = da.pIdx.entities();
        try
        {
            for (Generic g : cursor)
                if (g.key.getFileName().equals(fileName))
                    keys.add(g.key);
        }
        finally
        {
            // Closing in finally releases the cursor even when the scan throws.
            cursor.close();
        }
        for (GenericKey k : keys)
            da.pIdx.delete(k);
    }

    public void print()
    {
        Output.print("Generic : " + key.getEventTypeId() + " #" + key.getSequence() + " in " + key.getFileName()
                     + " from " + key.getEventTime() + " to " + eventLastTime);
        for (String line : lines)
            Output.print("    " + line);
    }

    public String dumpXml()
    {
        StringBuilder sb = new StringBuilder("<event type='" + key.getEventTypeId() + "' file='" + key.getFileName()
                     + "' time='" + key.getEventTime() + "' last='" + eventLastTime + "'>\n");
        for (String line : lines)
            sb.append("<line>").append(line).append("</line>\n");
        return sb.append("</event>\n").toString();
    }
}
