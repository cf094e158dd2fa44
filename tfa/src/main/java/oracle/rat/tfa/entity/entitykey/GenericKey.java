package oracle.rat.tfa.entity.entitykey;

import java.util.Date;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Key of a Generic event: file, time, event type and sequence number within that time.
 */
@Persistent
public class GenericKey {

    @KeyField(1)
    private String fileName;
    @KeyField(2)
    private Date eventTime;
    @KeyField(3)
    private String eventTypeId;
    @KeyField(4)
    private int sequence;

    private GenericKey()
    {
    }

    public GenericKey(String fileName, Date eventTime, String eventTypeId, int sequence)
    {
        this.fileName = fileName;
        this.eventTime = eventTime;
        this.eventTypeId = eventTypeId;
        this.sequence = sequence;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Date getEventTime()
    {
        return eventTime;
    }

    public String getEventTypeId()
    {
        return eventTypeId;
    }

    public int getSequence()
    {
        return sequence;
    }
}
