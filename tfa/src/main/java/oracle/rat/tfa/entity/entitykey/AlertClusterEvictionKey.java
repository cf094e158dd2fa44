package oracle.rat.tfa.entity.entitykey;

import java.util.Date;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

/**
 * Key of an AlertClusterEviction: the cluster alert log, the first warning time and the node.
 */
@Persistent
public class AlertClusterEvictionKey {

    @KeyField(1)
    private String fileName;
    @KeyField(2)
    private Date timestamp;
    @KeyField(3)
    private String node;

    private AlertClusterEvictionKey()
    {
    }

    public AlertClusterEvictionKey(String fileName, Date timestamp, String node)
    {
        this.fileName = fileName;
        this.timestamp = timestamp;
        this.node = node;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public String getNode()
    {
        return node;
    }
}
