package oracle.rat.tfa.entity.entitykey;

import java.util.Date;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Key of an AlertClusterReconfiguration: the cluster alert log, the time and the CRS code.
 */
@Persistent
public class AlertClusterReconfigurationKey {

    @KeyField(1)
    private String fileName;
    @KeyField(2)
    private Date timestamp;
    @KeyField(3)
    private String crsError;

    private AlertClusterReconfigurationKey()
    {
    }

    public AlertClusterReconfigurationKey(String fileName, Date timestamp, String crsError)
    {
        this.fileName = fileName;
        this.timestamp = timestamp;
        this.crsError = crsError;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public String getCrsError()
    {
        return crsError;
    }
}
