package oracle.rat.tfa.entity.entitykey;

import java.util.Date;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Key of an InstanceShutdown: the alert log and the shutdown time.
 */
@Persistent
public class InstanceShutdownKey {

    @KeyField(1)
    private String fileName;
    @KeyField(2)
    private Date shutdownTime;

    private InstanceShutdownKey()
    {
    }

    public InstanceShutdownKey(String fileName, Date shutdownTime)
    {
        this.fileName = fileName;
        this.shutdownTime = shutdownTime;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Date getShutdownTime()
    {
        return shutdownTime;
    }
}
