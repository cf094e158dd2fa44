/*
 * Gets the index of stored receivers, keyed by a string, through DbManager.getAllEntities when an
 * instance is created.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Access to the stored TFAReceiver entities.
 */
public class TFAReceiverDA {

    public PrimaryIndex<String, TFAReceiver> pIdx = DbManager.getInstance().getAllEntities(TFAReceiver.class);
}
