/*
 * Fetches the primary index of startup entities keyed by InstanceStartupKey; InstanceStartup
 * creates a new instance for each store, lookup and delete it does.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.entitykey.InstanceStartupKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Access to the stored InstanceStartup entities.
 */
public class InstanceStartupDA {

    public PrimaryIndex<InstanceStartupKey, InstanceStartup> pIdx =
        DbManager.getInstance().getEntityStore().getPrimaryIndex(InstanceStartupKey.class, InstanceStartup.class);
}
