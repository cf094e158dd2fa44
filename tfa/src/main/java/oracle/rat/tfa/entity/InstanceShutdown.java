/*
 * Records a shutdown of an instance, keyed by file and shutdown time, with the startup it ended
 * and the process that ended it. Static helpers find the latest shutdown of a file by scanning
 * every stored one and delete a shutdown by its key. print, dumpXml and dumpSimileData render it,
 * the last as a timeline span from startup to shutdown.
 */
package oracle.rat.tfa.entity;

import java.util.Date;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.InstanceShutdownDA;
import oracle.rat.tfa.entity.entitykey.InstanceShutdownKey;
import oracle.rat.tfa.util.Output;

/**
 * A shutdown of a database instance seen in its alert log (normal, immediate, abort, termination
 * or crash), with the startup it ends and the process that ended it.
 */
@Entity
public class InstanceShutdown {

    @PrimaryKey
    private InstanceShutdownKey key;
    private Date startupTime;
    private String shutdownType;
    private String terminatingProcessName;
    private Integer terminatingProcessID;

    /** No shutdown yet: it has no key. */
    public InstanceShutdown()
    {
    }

    public InstanceShutdown(String fileName, Date shutdownTime, Date startupTime, String shutdownType,
                            String terminatingProcessName, Integer terminatingProcessID)
    {
        this.key = new InstanceShutdownKey(fileName, shutdownTime);
        this.startupTime = startupTime;
        this.shutdownType = shutdownType;
        this.terminatingProcessName = terminatingProcessName;
        this.terminatingProcessID = terminatingProcessID;
    }

    public InstanceShutdownKey getKey() { return key; }
    public String getFileName() { return key.getFileName(); }
    public Date getShutdownTime() { return key.getShutdownTime(); }
    public Date getStartupTime() { return startupTime; }
    public String getShutdownType() { return shutdownType; }
    /**
     * The terminating process can be filled in after construction, before the shutdown is stored
     * again.
     */
    public void setTerminatingProcessID(Integer pid) { terminatingProcessID = pid; }
    public void setTerminatingProcessName(String name) { terminatingProcessName = name; }

    public void store()
    {
        new InstanceShutdownDA().pIdx.put(this);
    }

    /** The latest stored shutdown of the file, or null. */
    public static InstanceShutdown getLastShutdown(String fileName)
    {
        // Scans every stored shutdown of every file. Because after is strict, equal times keep the
        // first one found: two rows at 10:00 return whichever the cursor gave first. A file with
        // no rows returns null.
        InstanceShutdown last = null;
        EntityCursor<InstanceShutdown> cursor = new InstanceShutdownDA().pIdx.entities();
        try
        {
            for (InstanceShutdown s : cursor)
                if (s.getFileName().equals(fileName) && (last == null || s.getShutdownTime().after(last.getShutdownTime())))
                    last = s;
        }
        finally
        {
            // Closing in finally releases the cursor even when the scan throws.
            cursor.close();
        }
        return last;
    }

    public static void deleteShutdown(InstanceShutdown shutdown)
    {
        // Deletes by key only; a shutdown built with the no-argument constructor has no key to
        // delete by.
        new InstanceShutdownDA().pIdx.delete(shutdown.getKey());
    }

    public void print()
    {
        Output.print("Shutdown : " + getFileName() + " at " + getShutdownTime() + " type = " + shutdownType
                     + " startup = " + startupTime + " by = " + terminatingProcessName + " pid = " + terminatingProcessID);
    }

    public String dumpXml()
    {
        return "<shutdown time='" + getShutdownTime() + "' type='" + shutdownType + "' startup='" + startupTime
               + "' process='" + terminatingProcessName + "' pid='" + terminatingProcessID + "'/>\n";
    }

    /** A timeline event from the startup to this shutdown. */
    public String dumpSimileData(String track, String fileName, String color)
    {
        // The title comes from the fileName argument, not from the key. A null startup time is
        // printed as "null" in the start attribute.
        return "<event start=\"" + startupTime + "\" end=\"" + getShutdownTime() + "\" durationEvent=\"true\" trackNum=\""
               + track + "\" color=\"" + color + "\" title=\"" + fileName + "\">" + shutdownType + "</event>\n";
    }
}
