package oracle.rat.tfa.entity.entitykey;

import java.util.Date;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Key of a DatabaseGeneralError: the alert log, the error time, code and text.
 */
@Persistent
public class DatabaseGeneralErrorKey {

    @KeyField(1)
    private String fileName;
    @KeyField(2)
    private Date errorTime;
    @KeyField(3)
    private String errorCode;
    @KeyField(4)
    private String errorText;

    private DatabaseGeneralErrorKey()
    {
    }

    public DatabaseGeneralErrorKey(String fileName, Date errorTime, String errorCode, String errorText)
    {
        this.fileName = fileName;
        this.errorTime = errorTime;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Date getErrorTime()
    {
        return errorTime;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getErrorText()
    {
        return errorText;
    }
}
