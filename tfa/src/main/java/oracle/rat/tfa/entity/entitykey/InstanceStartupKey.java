package oracle.rat.tfa.entity.entitykey;

import java.util.Date;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Key of an InstanceStartup: the alert log and the startup time.
 */
@Persistent
public class InstanceStartupKey {

    @KeyField(1)
    private String fileName;
    @KeyField(2)
    private Date startupTime;

    private InstanceStartupKey()
    {
    }

    public InstanceStartupKey(String fileName, Date startupTime)
    {
        this.fileName = fileName;
        this.startupTime = startupTime;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Date getStartupTime()
    {
        return startupTime;
    }
}
