/*
 * Stores one host per host name together with its version, build and home. getHostsInTFA lists the
 * stored names.
 */
package oracle.rat.tfa.entity;

import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.TFAHostDA;

/**
 * A host of the cluster that runs TFA, by its host name.
 */
@Entity
public class TFAHost {

    @PrimaryKey
    private String hostname;
    private String version;
    private String buildId;
    private String tfaHome;

    private TFAHost()
    {
    }

    public TFAHost(String hostname, String version, String buildId, String tfaHome)
    {
        this.hostname = hostname;
        this.version = version;
        this.buildId = buildId;
        this.tfaHome = tfaHome;
    }

    public String getHostname()
    {
        return hostname;
    }

    /** The names of the stored hosts. */
    public static List<String> getHostsInTFA()
    {
        List<String> hosts = new ArrayList<String>();
        // The names come back in key order. They are copied into a list so that no open cursor
        // reaches the caller, and the finally block closes it even if the iteration throws.
        EntityCursor<String> keys = new TFAHostDA().pIdx.keys();
        try
        {
            for (String h : keys)
                hosts.add(h);
        }
        finally
        {
            keys.close();
        }
        return hosts;
    }
}
