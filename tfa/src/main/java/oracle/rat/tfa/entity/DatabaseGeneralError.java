/*
 * Stores one error found in a database alert log. It ties the error to the startup it fell in and
 * to the trace file that the shared hAlrtDbGenErr state names at construction time. The key
 * carries the file, time, code and text, and the getters read them back from it for print and
 * dumpXml.
 */
package oracle.rat.tfa.entity;

import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.analysis.Globals.hAlrtDbGenErr;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * An ORA- error of a database alert log, with the startup it happened in and the trace file the
 * last "Errors in file" line named.
 */
@Entity
public class DatabaseGeneralError {

    /**
     * The key includes the error text. The same code at the same time with different text gives
     * separate rows, and an exact repeat overwrites the earlier one.
     */
    @PrimaryKey
    private DatabaseGeneralErrorKey key;
    private Date startupTime;
    private String traceFile;

    private DatabaseGeneralError()
    {
    }

    public DatabaseGeneralError(String fileName, Date startupTime, Date errorTime, String errorCode, String errorText,
                                hAlrtDbGenErr errors)
    {
        this.key = new DatabaseGeneralErrorKey(fileName, errorTime, errorCode, errorText);
        this.startupTime = startupTime;
        // The trace file name is copied here, so later changes to the shared state do not touch
        // this error. A null errors argument throws NullPointerException.
        this.traceFile = errors.getFileName();
    }

    public DatabaseGeneralErrorKey getKey() { return key; }
    public String getFileName() { return key.getFileName(); }
    public String getErrorCode() { return key.getErrorCode(); }
    public String getErrorText() { return key.getErrorText(); }
    /**
     * Uses the default Date text form; a null error time throws NullPointerException here and in
     * print and dumpXml.
     */
    public String getErrorTime() { return key.getErrorTime().toString(); }

    public void store()
    {
        DbManager.getInstance().getEntityStore().getPrimaryIndex(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class).put(this);
    }

    public void print()
    {
        Output.print("Error : " + getErrorCode() + " : " + getErrorText() + " at " + getErrorTime() + " in " + getFileName()
                     + " startup = " + startupTime + " trace = " + traceFile);
    }

    public String dumpXml()
    {
        return "<error code='" + getErrorCode() + "' time='" + getErrorTime() + "' startup='" + startupTime + "' trace='"
               + traceFile + "'>" + getErrorText() + "</error>\n";
    }
}
