package oracle.rat.tfa.entity.entitykey;

import java.util.Date;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Key of an EventMapEntity (a critical event).
 */
@Persistent
public class EventMapKey {

    @KeyField(1)
    private Date timestamp;
    @KeyField(2)
    private String fileName;
    @KeyField(3)
    private String line;
    @KeyField(4)
    private String searchString;

    private EventMapKey()
    {
    }

    public EventMapKey(Date timestamp, String fileName, String line, String searchString)
    {
        this.timestamp = timestamp;
        this.fileName = fileName;
        this.line = line;
        this.searchString = searchString;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }
}
