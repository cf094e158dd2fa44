/*
 * Describes one log file, keyed by its full path, with its identity, size, modification time and
 * line count set in the constructor. The analysis then fills in the date pattern, the first time,
 * the timestamp offsets and its progress through the setters before storing again. The last time
 * is never set directly: it only moves forward as the analysis timestamp advances. store can open
 * its own accessor or reuse one given by the caller.
 */
package oracle.rat.tfa.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;

/**
 * A log file known to the collector, keyed by its path: what it is (type, component, database,
 * instance), its dates, and how far its analysis has got.
 */
@Entity
public class FileEntity {

    /**
     * The path is the primary key, so storing a file again replaces the stored row for that path.
     */
    @PrimaryKey
    private String fileName;
    private String shortName;
    private String type;
    private String component;
    private String database;
    private String instance;
    private String hostname;
    private long fileSize;
    private Date lastModified;
    private long numberOfLines;
    private String datePattern;
    private Date firstTime;
    private Date lastTime;
    private boolean analysisStarted;
    private Date analysisTimestamp;
    private ArrayList<Integer> timestampOffset;
    /**
     * This public field is non-transient, so the persistence layer stores it with the rest of the
     * entity; it defaults to false.
     */
    public boolean isTrimFile = false;

    private FileEntity()
    {
    }

    public FileEntity(String fileName, String shortName, String type, String component, String database,
                      String instance, String hostname, long fileSize, Date lastModified, long numberOfLines)
    {
        this.fileName = fileName;
        this.shortName = shortName;
        this.type = type;
        this.component = component;
        this.database = database;
        this.instance = instance;
        this.hostname = hostname;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
        this.numberOfLines = numberOfLines;
    }

    public String getFileName() { return fileName; }
    public String getShortName() { return shortName; }
    public String getType() { return type; }
    public String getComponent() { return component; }
    public String getDatabase() { return database; }
    public String getInstance() { return instance; }
    public String getHostname() { return hostname; }
    public long getFileSize() { return fileSize; }
    public Date getLastModified() { return lastModified; }
    public long getNumberOfLines() { return numberOfLines; }
    public String getDatePattern() { return datePattern; }
    public void setDatePattern(String datePattern) { this.datePattern = datePattern; }
    public Date getFirstTime() { return firstTime; }
    /**
     * Sets firstTime; it does not touch lastTime or the analysis timestamp.
     */
    public void setFirstTimestamp(Date firstTime) { this.firstTime = firstTime; }
    public Date getLastTime() { return lastTime; }
    public boolean getAnalysisStarted() { return analysisStarted; }
    /**
     * The flag can only be turned on here, never reset to false.
     */
    public void setAnalysisStarted() { analysisStarted = true; }
    public Date getAnalysisTimestamp() { return analysisTimestamp; }

    /** The time analysis has reached; it is also the last time seen in the file. */
    public void setAnalysisTimestamp(Date analysisTimestamp)
    {
        this.analysisTimestamp = analysisTimestamp;
        // lastTime only moves forward. With lastTime at 10:00, a timestamp of 09:00 leaves it at
        // 10:00 and 11:00 moves it to 11:00. A null timestamp clears analysisTimestamp but leaves
        // lastTime as it was.
        if (analysisTimestamp != null && (lastTime == null || analysisTimestamp.after(lastTime)))
            lastTime = analysisTimestamp;
    }

    public void setTimestampOffset(List<Integer> offsets)
    {
        // Copies the list, so later changes to the caller's list are not seen; a null list throws
        // NullPointerException.
        timestampOffset = new ArrayList<Integer>(offsets);
    }

    public void store()
    {
        // Opens a new accessor on each call; callers storing many files can pass one to store(da)
        // instead.
        store(new FileEntityDA());
    }

    public void store(FileEntityDA da)
    {
        da.pIdx.put(this);
    }
}
