package oracle.rat.tfa.entity.entitykey;

import java.util.Date;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Key of a DatabaseParameter: the alert log, the startup time it was set at, and its name.
 */
@Persistent
public class DatabaseParameterKey {

    @KeyField(1)
    private String fileName;
    @KeyField(2)
    private Date setTime;
    @KeyField(3)
    private String parameterName;

    private DatabaseParameterKey()
    {
    }

    public DatabaseParameterKey(String fileName, Date setTime, String parameterName)
    {
        this.fileName = fileName;
        this.setTime = setTime;
        this.parameterName = parameterName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Date getSetTime()
    {
        return setTime;
    }

    public String getParameterName()
    {
        return parameterName;
    }
}
