/*
 * Tracks one node eviction from its first heartbeat warning until it completes. The analysis keeps
 * the entity in memory and updates the heartbeat percent, the time to evict and the completion
 * time as later lines arrive. Each store writes the current state under the same key. print,
 * dumpXml and dumpSimileData render that state for the console, for XML and for a timeline.
 */
package oracle.rat.tfa.entity;

import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.entity.entitykey.AlertClusterEvictionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * An eviction of a node seen in the cluster alert log: from the first heartbeat warning (its
 * key time) through the later warnings to its completion.
 */
@Entity
public class AlertClusterEviction {

    /**
     * The key combines file, first-warning time and node. A later warning for the same eviction
     * keeps the key, so storing again overwrites the row instead of adding one.
     */
    @PrimaryKey
    private AlertClusterEvictionKey key;
    private int percentHeartbeat;
    private float timeToEvict;
    /**
     * Keeps the time to evict from the first warning, while timeToEvict is replaced by the later
     * warnings.
     */
    private float firstTimeToEvict;
    /**
     * Stays null until setEvictCompleteTime is called; print and dumpXml then show it as "null".
     */
    private Date evictCompleteTime;
    private String crsError;
    private String crsErrorDescription;

    private AlertClusterEviction()
    {
    }

    public AlertClusterEviction(String fileName, Date timestamp, String node, int percentHeartbeat, float timeToEvict,
                                float firstTimeToEvict, String crsError, String crsErrorDescription)
    {
        this.key = new AlertClusterEvictionKey(fileName, timestamp, node);
        this.percentHeartbeat = percentHeartbeat;
        this.timeToEvict = timeToEvict;
        this.firstTimeToEvict = firstTimeToEvict;
        this.crsError = crsError;
        this.crsErrorDescription = crsErrorDescription;
    }

    public String getNode() { return key.getNode(); }
    public int getPercentHeartbeat() { return percentHeartbeat; }
    public void setPercentHeartbeat(int percent) { percentHeartbeat = percent; }
    public float getTimeToEvict() { return timeToEvict; }
    public void setTimeToEvict(float seconds) { timeToEvict = seconds; }
    public Date getEvictCompleteTime() { return evictCompleteTime; }
    public void setEvictCompleteTime(Date time) { evictCompleteTime = time; }

    public void store()
    {
        // Put inserts or replaces by key, so calling store after each update leaves one row
        // holding the latest values.
        DbManager.getInstance().getEntityStore().getPrimaryIndex(AlertClusterEvictionKey.class, AlertClusterEviction.class).put(this);
    }

    public void print()
    {
        Output.print("Eviction : node " + getNode() + " at " + key.getTimestamp() + " " + crsError + " heartbeat "
                     + percentHeartbeat + "% evict in " + timeToEvict + "s (first " + firstTimeToEvict + "s) completed = "
                     + evictCompleteTime + " :" + crsErrorDescription);
    }

    public String dumpXml()
    {
        return "<eviction node='" + getNode() + "' time='" + key.getTimestamp() + "' code='" + crsError + "' percent='"
               + percentHeartbeat + "' timetoevict='" + timeToEvict + "' completed='" + evictCompleteTime + "'>"
               + crsErrorDescription + "</eviction>\n";
    }

    public String dumpSimileData()
    {
        // With no completion time the end attribute is left out, so the timeline shows a single
        // instant. With one, the event spans from the first warning to completion. For example,
        // node n2 at 90% with no completion gives an event titled "Eviction of n2" whose text ends
        // in "90%".
        return "<event start=\"" + key.getTimestamp() + "\"" + (evictCompleteTime == null ? "" : " end=\"" + evictCompleteTime + "\"")
               + " title=\"Eviction of " + getNode() + "\">" + crsError + " " + percentHeartbeat + "%</event>\n";
    }
}
