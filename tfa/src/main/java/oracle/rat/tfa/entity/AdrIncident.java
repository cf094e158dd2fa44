/*
 * Records an incident named by the alert log, together with the log file, time, diag, database,
 * instance and component it came from. store writes it to the shared index of incidents.
 */
package oracle.rat.tfa.entity;

import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * An incident the alert log points to ("Incident details in: <file>"), keyed by its file.
 */
@Entity
public class AdrIncident {

    /**
     * The incident file is the primary key, so storing a second incident with the same file
     * replaces the first one.
     */
    @PrimaryKey
    private String incidentFile;
    private String fileName;
    private Date timestamp;
    private String diag;
    private String database;
    private String instance;
    private String component;

    /**
     * The persistence layer needs a no-argument constructor to rebuild entities when reading them
     * back.
     */
    private AdrIncident()
    {
    }

    public AdrIncident(String fileName, Date timestamp, String incidentFile, String diag, String database,
                       String instance, String component)
    {
        this.fileName = fileName;
        this.timestamp = timestamp;
        this.incidentFile = incidentFile;
        this.diag = diag;
        this.database = database;
        this.instance = instance;
        this.component = component;
    }

    public String getDiag() { return diag; }

    public void store()
    {
        DbManager.getInstance().getAllEntities(AdrIncident.class).put(this);
    }
}
