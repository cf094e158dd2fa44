/*
 * Fetches the primary index of shutdown entities keyed by InstanceShutdownKey; InstanceShutdown
 * creates a new instance for each store, lookup and delete it does.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.entitykey.InstanceShutdownKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Access to the stored InstanceShutdown entities.
 */
public class InstanceShutdownDA {

    public PrimaryIndex<InstanceShutdownKey, InstanceShutdown> pIdx =
        DbManager.getInstance().getEntityStore().getPrimaryIndex(InstanceShutdownKey.class, InstanceShutdown.class);
}
