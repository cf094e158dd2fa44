/*
 * Fetches the primary index of generic events by GenericKey; Generic.deleteAllbyFile uses a single
 * instance for both its scan and its deletes.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.entitykey.GenericKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Access to the stored Generic entities.
 */
public class GenericDA {

    public PrimaryIndex<GenericKey, Generic> pIdx =
        DbManager.getInstance().getEntityStore().getPrimaryIndex(GenericKey.class, Generic.class);
}
