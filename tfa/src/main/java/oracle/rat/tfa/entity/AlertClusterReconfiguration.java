/*
 * Records a reconfiguration or node-start message from the cluster alert log and writes it to its
 * own index. print, dumpXml and dumpSimileData each format the code, time, node list and
 * description.
 */
package oracle.rat.tfa.entity;

import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.entity.entitykey.AlertClusterReconfigurationKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * A cluster reconfiguration (CRS-1601) or a node start (CRS-1301) seen in the cluster alert log.
 */
@Entity
public class AlertClusterReconfiguration {

    /**
     * The key is file, time and CRS code. Two different codes at the same time are kept apart,
     * while the same code at the same time overwrites the earlier row.
     */
    @PrimaryKey
    private AlertClusterReconfigurationKey key;
    /**
     * The node list is kept as a single string, exactly as the caller passes it.
     */
    private String nodes;
    private String crsErrorDescription;

    private AlertClusterReconfiguration()
    {
    }

    public AlertClusterReconfiguration(String fileName, Date timestamp, String nodes, String crsError, String crsErrorDescription)
    {
        this.key = new AlertClusterReconfigurationKey(fileName, timestamp, crsError);
        this.nodes = nodes;
        this.crsErrorDescription = crsErrorDescription;
    }

    public void store()
    {
        DbManager.getInstance().getEntityStore()
            .getPrimaryIndex(AlertClusterReconfigurationKey.class, AlertClusterReconfiguration.class).put(this);
    }

    public void print()
    {
        Output.print("Reconfiguration : " + key.getCrsError() + " at " + key.getTimestamp() + " nodes = " + nodes + " :"
                     + crsErrorDescription);
    }

    public String dumpXml()
    {
        return "<reconfiguration code='" + key.getCrsError() + "' time='" + key.getTimestamp() + "' nodes='" + nodes + "'>"
               + crsErrorDescription + "</reconfiguration>\n";
    }

    public String dumpSimileData()
    {
        // No end attribute is written, so every reconfiguration appears as an instant on the
        // timeline.
        return "<event start=\"" + key.getTimestamp() + "\" title=\"" + key.getCrsError() + "\">Nodes: " + nodes + "</event>\n";
    }
}
