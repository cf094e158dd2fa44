/*
 * Fetches the primary index of stored parameters, keyed by DatabaseParameterKey, from the shared
 * entity store each time an instance is created; DatabaseParameter.store makes a new one on every
 * call.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.entitykey.DatabaseParameterKey;
import oracle.rat.tfa.singletons.DbManager;

/**
 * Access to the stored DatabaseParameter entities.
 */
public class DatabaseParameterDA {

    public PrimaryIndex<DatabaseParameterKey, DatabaseParameter> pIdx =
        DbManager.getInstance().getEntityStore().getPrimaryIndex(DatabaseParameterKey.class, DatabaseParameter.class);
}
