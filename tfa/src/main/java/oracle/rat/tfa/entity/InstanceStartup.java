/*
 * Records a startup of an instance, keyed by file and startup time, with a text flag for whether
 * it is a dummy startup. Static helpers find the latest startup of a file by scanning every stored
 * one and delete a startup by its key.
 */
package oracle.rat.tfa.entity;

import java.util.Date;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.entity.entitykey.InstanceStartupKey;
import oracle.rat.tfa.util.Output;

/**
 * A startup of a database instance seen in its alert log. dummyStartup is "TRUE" for a startup
 * assumed at the log's first time because a shutdown came without one.
 */
@Entity
public class InstanceStartup {

    @PrimaryKey
    private InstanceStartupKey key;
    /**
     * Holds a text flag, not a boolean, and is printed as it was given.
     */
    private String dummyStartup;

    /** No startup yet: it has no key. */
    public InstanceStartup()
    {
    }

    public InstanceStartup(String fileName, Date startupTime, String dummyStartup)
    {
        this.key = new InstanceStartupKey(fileName, startupTime);
        this.dummyStartup = dummyStartup;
    }

    public InstanceStartupKey getKey() { return key; }
    public String getFileName() { return key.getFileName(); }
    public Date getStartupTime() { return key.getStartupTime(); }
    public String getDummyStartup() { return dummyStartup; }

    public void store()
    {
        new InstanceStartupDA().pIdx.put(this);
    }

    /** The latest stored startup of the file, or null. */
    public static InstanceStartup getLastStartup(String fileName)
    {
        // Scans every stored startup of every file; equal times keep the first one found, and a
        // file with no rows returns null.
        InstanceStartup last = null;
        EntityCursor<InstanceStartup> cursor = new InstanceStartupDA().pIdx.entities();
        try
        {
            for (InstanceStartup s : cursor)
                if (s.getFileName().equals(fileName) && (last == null || s.getStartupTime().after(last.getStartupTime())))
                    last = s;
        }
        finally
        {
            // Closing in finally releases the cursor even when the scan throws.
            cursor.close();
        }
        return last;
    }

    public static void deleteStartup(InstanceStartup startup)
    {
        new InstanceStartupDA().pIdx.delete(startup.getKey());
    }

    public void print()
    {
        Output.print("Startup : " + getFileName() + " at " + getStartupTime() + " dummy = " + dummyStartup);
    }

    public String dumpXml()
    {
        return "<startup time='" + getStartupTime() + "' dummy='" + dummyStartup + "'/>\n";
    }
}
