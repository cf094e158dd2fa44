/*
 * Stores one non-default parameter seen at an instance startup, keyed by file, time and parameter
 * name. It is written through a new DatabaseParameterDA on each store, and print and dumpXml trim
 * the name and value only when rendering them.
 */
package oracle.rat.tfa.entity;

import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.DatabaseParameterDA;
import oracle.rat.tfa.entity.entitykey.DatabaseParameterKey;
import oracle.rat.tfa.util.Output;

/**
 * A non-default parameter listed in the alert log at an instance startup.
 */
@Entity
public class DatabaseParameter {

    @PrimaryKey
    private DatabaseParameterKey key;
    private String parameterValue;
    private String nonDefault;

    private DatabaseParameter()
    {
    }

    public DatabaseParameter(String fileName, Date setTime, String parameterName, String parameterValue, String nonDefault)
    {
        // Because the set time is part of the key, the same parameter seen at a new startup
        // becomes a new row instead of replacing the old one.
        this.key = new DatabaseParameterKey(fileName, setTime, parameterName);
        this.parameterValue = parameterValue;
        this.nonDefault = nonDefault;
    }

    public String getFileName() { return key.getFileName(); }
    public Date getSetTime() { return key.getSetTime(); }
    public String getParameterName() { return key.getParameterName(); }
    public String getParameterValue() { return parameterValue; }

    public void store()
    {
        // Each call opens a new accessor, which fetches the index again from the shared store.
        new DatabaseParameterDA().pIdx.put(this);
    }

    public void print()
    {
        // Padding is removed only in the output; the stored name and value keep it. A null value
        // throws NullPointerException in print and dumpXml.
        Output.print("Parameter : " + getParameterName().trim() + " = " + parameterValue.trim() + " set at " + getSetTime()
                     + " in " + getFileName());
    }

    public String dumpXml()
    {
        return "<parameter name='" + getParameterName().trim() + "' set='" + getSetTime() + "' nondefault='" + nonDefault
               + "'>" + parameterValue.trim() + "</parameter>\n";
    }
}
