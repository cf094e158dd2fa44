/*
 * Gets the index of stored hosts, keyed by host name, through DbManager.getAllEntities instead of
 * asking the entity store directly.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Access to the stored TFAHost entities.
 */
public class TFAHostDA {

    public PrimaryIndex<String, TFAHost> pIdx = DbManager.getInstance().getAllEntities(TFAHost.class);
}
