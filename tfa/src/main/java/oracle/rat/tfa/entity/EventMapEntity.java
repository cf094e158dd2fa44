/*
 * Holds a critical event with the file, line, matching search string and time that key it, plus
 * trim buffers and extra files to collect. Its notify and clusterwide flags are set after
 * construction, and store then puts it into the event map index.
 */
package oracle.rat.tfa.entity;

import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.entitykey.EventMapKey;

/**
 * A critical event: a line whose search string asks for the files around it to be collected,
 * with the time buffers before and after it.
 */
@Entity
public class EventMapEntity {

    @PrimaryKey
    private EventMapKey key;
    private int eventStartTrimBuffer;
    private int eventEndTrimBuffer;
    private String extraFilesToCollect;
    /**
     * notify and clusterwide are false unless their setters are called, so they must be set before
     * store to be persisted.
     */
    private boolean notify;
    private boolean clusterwide;

    private EventMapEntity()
    {
    }

    public EventMapEntity(Date timestamp, String line, String searchString, int eventStartTrimBuffer, int eventEndTrimBuffer,
                          String fileName, String extraFilesToCollect)
    {
        // The key takes its fields in a different order than the constructor: timestamp, file
        // name, line, then search string.
        this.key = new EventMapKey(timestamp, fileName, line, searchString);
        this.eventStartTrimBuffer = eventStartTrimBuffer;
        this.eventEndTrimBuffer = eventEndTrimBuffer;
        this.extraFilesToCollect = extraFilesToCollect;
    }

    public Date getTimestamp() { return key.getTimestamp(); }
    public void setNotify(boolean notify) { this.notify = notify; }
    public void setClusterwide(boolean clusterwide) { this.clusterwide = clusterwide; }

    public void store()
    {
        new EventMapDA().pIdx.put(this);
    }
}
